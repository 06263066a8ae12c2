/*
 * Callbacks for an emoticon panel: a page becoming selected, and a click or long click on an
 * emoticon.
 */
package com.syvovio.activity.widget.input.emoticon;

import cn.syvovio.chcare.core.webapi.bean.EmoticonBean;

public interface EmoticonListener {
    void onPageSelected(int pagePosition);

    void onEmoticonClick(EmoticonBean emoticon);

    void onEmoticonLongClick(EmoticonBean emoticon);
}
