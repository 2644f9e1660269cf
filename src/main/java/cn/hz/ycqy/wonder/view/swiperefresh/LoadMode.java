/*
 * Footer trigger mode; fromValue maps 1 to SCROLL and every other integer to CLICK.
 */
package cn.hz.ycqy.wonder.view.swiperefresh;

public enum LoadMode {
    CLICK, SCROLL;

    static LoadMode fromValue(int index) {
        LoadMode mode = CLICK;
        switch (index) {
            case 1: mode = SCROLL; break;
        }

        return mode;
    }
}
