/*
 * Seeds the database with a bundled asset emoticon set and reads the stored sets back in two
 * shapes: the app's own set/emoticon beans, and the emoji group entities of the chat UI library.
 * Each stored emoticon is tied to its set only by the scheme prefix of its icon URI, not by a set
 * id. importDefaultEmoticons must run and finish its background save before the readers can find
 * anything. The readers use the activity's database manager, while the import opens and closes its
 * own manager on the executor thread.
 */
package com.syvovio.activity.widget.input.utils;

import cn.syvovio.chcare.core.webapi.bean.EmoticonBean;
import cn.syvovio.chcare.core.webapi.bean.EmoticonSetBean;
import cn.syvovio.chcare.core.webapi.util.TaskExecutor;

import com.syvovio.BaseActivity;
import com.syvovio.CHApplication;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.activity.widget.input.emoticon.EmoticonSetList;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.database.DbManager;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.domain.EaseEmojiconGroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class EmoticonLoader {

    public static void importDefaultEmoticons(BaseActivity activity) {
        try {
            // Reads every stored set, only to decide whether the defaults still need importing.
            List<EmoticonSetBean> emoticonSetBeans = activity.getDbManager().findAll(EmoticonSetBean.class, true,
                    null, null, null, null,
                    null);

            // Imports only when no set exists yet, so repeated calls after a successful import do
            // nothing. The save runs on the shared executor, so this method returns before the
            // data is written.
            if (emoticonSetBeans.size() < 1) {
                TaskExecutor.InstanceHolder.getInstance().submit(new Callable() {
                    public Void importAll() {
                        // Opened on the worker thread and closed in finally, whether or not saving
                        // succeeds.
                        DbManager dbManager = null;
                        try {
                            // The set id passed here is 0. The emoticons are later found by the
                            // "assets:" prefix of their URIs, not by this id.
                            List<EmoticonBean> emoticons = buildAssetEmoticons(0, ImageDownloader.Scheme.ASSETS);

                            EmoticonSetBean emoticonSet = new EmoticonSetBean("xhs", 3, 7);
                            emoticonSet.setIconUri("assets://img/ee_1.png");
                            emoticonSet.setItemPadding(20);
                            emoticonSet.setVerticalSpacing(10);
                            emoticonSet.setShowDelBtn(true);

                            dbManager = CHApplication.getInstance().getDatabase().openDbManager();
                            // The set is saved before its emoticons. A failure partway leaves
                            // whatever was saved so far, and the error is only logged.
                            dbManager.save(emoticonSet);

                            for (EmoticonBean emoticonBean : emoticons) {
                                dbManager.save(emoticonBean);
                            }
                        } catch (Exception ex) {
                            Logger.logError(this, ex);
                        } finally {
                            if (dbManager != null) {
                                try {
                                    CHApplication.getInstance().getDatabase().closeDbManager(dbManager);
                                } catch (Exception ex) {
                                    Logger.logError(this, ex);
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public Object call() throws Exception {
                        // Callable is used as a raw type, so the Void result is returned as
                        // Object.
                        return importAll();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns every stored set with its emoticon list filled in. An empty database gives a set
     * list that holds an empty list.
     */
    public static EmoticonSetList loadEmoticonSets(BaseActivity activity) {
        List<EmoticonSetBean> emoticonSetBeans = activity.getDbManager().findAll(EmoticonSetBean.class, true,
                null, null, null, null,
                null);

        for (EmoticonSetBean es : emoticonSetBeans) {
            String where = "iconUri like '" + es.getIconUri().split("//")
                    [0] + "%'";

            // Ordered by ID so the emoticons keep the 1..n order in which buildAssetEmoticons
            // created them.
            List<EmoticonBean> emoticons = activity.getDbManager().findAll(EmoticonBean.class, true,
                    where, null, null, "ID ASC",
                    null);

            es.setEmoticonList(emoticons);
        }

        return new EmoticonSetList.Builder().setEmoticonSets(emoticonSetBeans).build();
    }

    /**
     * Converts the stored sets into chat UI emoji groups. Returns null, not an empty list, when
     * there are no sets or no set has any emoticons. Sets without emoticons are skipped.
     */
    public static List<EaseEmojiconGroupEntity> getEaseEmojiconGroups(BaseActivity activity) {
        List<EaseEmojiconGroupEntity> easeEmojiconGroups = null;

        List<EmoticonSetBean> emoticonSetBeans = activity.getDbManager().findAll(EmoticonSetBean.class, true,
                null, null, null, null,
                null);

        ImageDownloader.Scheme imageScheme = ImageDownloader.Scheme.ASSETS;

        if (!EmptyUtils.isEmptyCollection(emoticonSetBeans)) {
            for (EmoticonSetBean es : emoticonSetBeans) {
                String where = "iconUri like '" + es.getIconUri().split("//")
                        [0] + "%'";

                List<EmoticonBean> emoticons = activity.getDbManager().findAll(EmoticonBean.class, true,
                        where, null, null, "ID ASC",
                        null);

                List<EaseEmojicon> data = null;
                if (!EmptyUtils.isEmptyCollection(emoticons)) {
                    data = new ArrayList<>();
                    for (EmoticonBean eb : emoticons) {
                        EaseEmojicon emo = new EaseEmojicon();
                        emo.setType(EaseEmojicon.Type.NORMAL);
                        emo.setEmojiText(eb.getContent());
                        emo.setName(imageScheme.crop(eb.getIconUri()));
                        emo.setIconPath("file:///android_asset/" + emo.getName());
                        data.add(emo);
                    }
                }

                if (data != null) {

                    // Every group gets the same id, -1.
                    EaseEmojiconGroupEntity emojiconGroup = new EaseEmojiconGroupEntity(-1,
                            data);

                    if (easeEmojiconGroups == null) {
                        easeEmojiconGroups = new ArrayList<>();
                    }

                    easeEmojiconGroups.add(emojiconGroup);
                }
            }
        }
        return easeEmojiconGroups;
    }

    /**
     * Builds emoticons 1 through 143, each pointing at asset image img/ee_i.png and carrying the
     * text that SmileUtils maps to "ee_i". Returns null if any step throws.
     */
    public static ArrayList<EmoticonBean> buildAssetEmoticons(long setId, ImageDownloader.Scheme scheme) {
        ArrayList<EmoticonBean> emoticonBeans = null;
        try {
            emoticonBeans = new ArrayList<>();
            EmoticonBean emoticonBean;

            for (int i = 1; i <= 143; i++) {
                String imageName = "img/ee_" + i + ".png";
                String emoticonString = SmileUtils.fromEE("ee_" + i);
                if (scheme == ImageDownloader.Scheme.DRAWABLE && imageName.contains(".")) {
                    imageName = scheme.wrap(imageName.substring(0, imageName.lastIndexOf(".")));
                } else {
                    imageName = scheme.wrap(imageName);
                }
                // The loop counter is both the emoticon's id and its image number.
                emoticonBean = new EmoticonBean(i, setId, imageName, emoticonString);
                emoticonBeans.add(emoticonBean);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            emoticonBeans = null;
        }

        return emoticonBeans;
    }
}
