// Stand-in for the Umeng push SDK's ITagManager; only its Result type is used.
package com.umeng.message.common.inter;

import java.util.Arrays;

public interface ITagManager {
    class Result {
        private final String[] tags;

        public Result(String... tags) {
            this.tags = tags;
        }

        @Override
        public String toString() {
            return "Result{status=ok, tags=" + Arrays.toString(tags) + "}";
        }
    }
}
