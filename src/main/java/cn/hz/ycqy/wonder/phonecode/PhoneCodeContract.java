/*
 * Pairs the view callbacks that CodePresenter calls with an empty presenter base, so any screen
 * implementing ContractView can share one presenter. The view also inherits event tracking from
 * EventTracker.
 */
package cn.hz.ycqy.wonder.phonecode;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.EventTracker;

public interface PhoneCodeContract {

    interface ContractView extends EventTracker {

        
        /**
         * 已发送验证码
         * @param key       表示本短信验证的会话标志，login接口需要传递此参数
         * @param timeRemain    表示本短信验证的剩余时间, 单位秒
         */
        void onCodeSent(String key, int timeRemain);
        
        /**
         * 登录成功
         */
        void onLoginSuccess();

        /**
         * 需要通过action=register 去注册（注册去验证码)
         */
        void onVerifyRequired();

        /**
         * 用户已经存在
         */
        void onUserAlreadyExists();

        /**
         * 错误信息
         */
        void showError(String errorMsg);
    }

    /**
     * Adds nothing to BasePresenter; CodePresenter extends it and uses the subscriptions it
     * inherits through it.
     */
    abstract class ContractPresenter extends BasePresenter{
    }
}
