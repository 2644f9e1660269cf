package cn.hz.ycqy.wonder;

/**
 * The one FlagStore of the process, kept in memory; the camera, sensor and GL threads read it.
 */
public class FlagStoreImpl implements FlagStore {
    private static final FlagStoreImpl instance = new FlagStoreImpl();

    private volatile boolean first;
    private volatile boolean second;
    private volatile boolean third;
    private volatile boolean fourth;
    private volatile boolean fifth;
    private volatile boolean sixth;
    private volatile boolean seventh;

    public static FlagStore getInstance() {
        return instance;
    }

    @Override
    public boolean isFirstFlag() {
        return first;
    }

    @Override
    public void setFirstFlag(boolean flag) {
        first = flag;
    }

    @Override
    public boolean isSecondFlag() {
        return second;
    }

    @Override
    public void setSecondFlag(boolean flag) {
        second = flag;
    }

    @Override
    public boolean isThirdFlag() {
        return third;
    }

    @Override
    public void setThirdFlag(boolean flag) {
        third = flag;
    }

    @Override
    public boolean isFourthFlag() {
        return fourth;
    }

    @Override
    public void setFourthFlag(boolean flag) {
        fourth = flag;
    }

    @Override
    public boolean isFifthFlag() {
        return fifth;
    }

    @Override
    public void setFifthFlag(boolean flag) {
        fifth = flag;
    }

    @Override
    public boolean isSixthFlag() {
        return sixth;
    }

    @Override
    public void setSixthFlag(boolean flag) {
        sixth = flag;
    }

    @Override
    public boolean isSeventhFlag() {
        return seventh;
    }

    @Override
    public void setSeventhFlag(boolean flag) {
        seventh = flag;
    }
}
