/*
 * Declares the single callback through which a profile screen receives its result as a string.
 */
package cn.hz.ycqy.wonder.profile;

/**
 * Contract between the profile update and the screen that shows its result.
 */
public interface ProfileContract {

    interface ProfileView {
        /**
         * Receives the updated user as JSON.
         */
        void showUser(String user);
    }
}
