/*
 * Pairs the about screen's version display with a presenter that looks up the newest version.
 */
package cn.hz.ycqy.wonder.d.about;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.Version;

public interface AboutContract {

    interface View {

        void showVersion(Version version);
    }

    abstract class Presenter extends BasePresenter {

        public abstract void checkVersion(String version);
    }
}
