package cn.hz.ycqy.wonder;

/**
 * The AR screen's state flags: 1 location on, 2 permissions granted, 3 welcome guide showing,
 * 4 default shown, 5 camera started, 6 camera hidden, 7 barcode mode.
 */
public interface FlagStore {
    boolean isFirstFlag();

    void setFirstFlag(boolean flag);

    boolean isSecondFlag();

    void setSecondFlag(boolean flag);

    boolean isThirdFlag();

    void setThirdFlag(boolean flag);

    boolean isFourthFlag();

    void setFourthFlag(boolean flag);

    boolean isFifthFlag();

    void setFifthFlag(boolean flag);

    boolean isSixthFlag();

    void setSixthFlag(boolean flag);

    boolean isSeventhFlag();

    void setSeventhFlag(boolean flag);
}
