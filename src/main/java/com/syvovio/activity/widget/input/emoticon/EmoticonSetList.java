/*
 * Groups emoticon sets behind a small builder. The builder collects the sets, and build() wraps
 * the builder itself, which then stays reachable through the public config field. The list is not
 * copied, so later changes through either reference show in both.
 */
package com.syvovio.activity.widget.input.emoticon;

import cn.syvovio.chcare.core.webapi.bean.EmoticonSetBean;

import java.util.ArrayList;
import java.util.List;

public class EmoticonSetList {
    /**
     * Callers read the sets with config.getEmoticonSets().
     */
    public Builder config;

    public EmoticonSetList(Builder builder) {
        this.config = builder;
    }

    public static class Builder {
        List<EmoticonSetBean> emoticonSets = new ArrayList<>();

        public List<EmoticonSetBean> getEmoticonSets() {
            return emoticonSets;
        }

        /**
         * Keeps the given reference as is; passing null replaces the default empty list with null.
         */
        public Builder setEmoticonSets(List<EmoticonSetBean> emoticonSets) {
            this.emoticonSets = emoticonSets;
            return this;
        }

        public EmoticonSetList build() {
            return new EmoticonSetList(this);
        }
    }
}
