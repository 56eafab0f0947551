// Stands in for the Bugtags SDK's BugtagsOptions (com.bugtags.library.BugtagsOptions): the options are taken and not used, as Bugtags reports nothing here.
package com.bugtags.library;

public class BugtagsOptions {

    private BugtagsOptions() {
    }

    public static class Builder {

        public Builder trackingLocation(boolean enabled) {
            return this;
        }

        public Builder trackingCrashLog(boolean enabled) {
            return this;
        }

        public Builder trackingConsoleLog(boolean enabled) {
            return this;
        }

        public Builder trackingUserSteps(boolean enabled) {
            return this;
        }

        public Builder crashWithScreenshot(boolean enabled) {
            return this;
        }

        public BugtagsOptions build() {
            return new BugtagsOptions();
        }
    }
}
