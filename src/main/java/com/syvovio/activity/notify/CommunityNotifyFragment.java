/*
 * Shows community notifications as a list tab and lets the user reply to thread messages from that
 * list. The base fragment drives syncing through these hooks: getSyncTypes supplies the message
 * types, insertMessage and onDataCleared feed the adapter, and getListAdapter lazily creates the
 * adapter and the text formatter. Tapping a thread item opens its comments page in
 * LifeRangeOpenListActivity. Tapping an item's review button fills the shared replyView and shows
 * the input popup, whose send posts the reply to Thread/Reply/Sub. getListAdapter must run before
 * the other hooks, because they dereference the adapter and getView uses notifyService.
 */
package com.syvovio.activity.notify;

import android.content.Intent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.bean.BBSSubReplyView;
import cn.syvovio.chcare.core.webapi.bean.MsgThreadViewBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.BaseActivity;
import com.syvovio.activity.liferange.open.LifeRangeOpenListActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ExpressionInputPopup;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.message.MessageTextFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommunityNotifyFragment extends BaseNotifyFragment {
    private BbsNotifyAdapter adapter;
    /**
     * Sits between the coloured name and the grey message text on an item's second line, for
     * example "Ann" + " : hi".
     */
    private final String separator = " : ";
    private MessageTextFormatter notifyService;
    /**
     * Set in the constructor and handed out as is by getSyncTypes, so it decides which message
     * types the base fragment syncs into this tab.
     */
    private int[] typeCodes;

    /**
     * 圈子动态站内符处理init
     */
    private ExpressionInputPopup inputDialog;
    /**
     * One instance is shared by every reply: resolveContent overwrites it and the popup's send
     * handler reads it at send time, so a reply always targets the most recently chosen message.
     */
    private BBSSubReplyView replyView = new BBSSubReplyView();
    /**
     * Resolved from the factory when the fragment is constructed and cast to LifeRangeApiClient;
     * the cast assumes the factory returns that client type for this server type.
     */
    private LifeRangeApiClient liferangeApi = (LifeRangeApiClient) ApiServerProvider.ApiClientFactory
            .getInstance().getServer(
                    ApiServerProvider.ServerType.CHCARE_LIFERANGE_SERVER);

    /**
     * 圈子动态站内符处理
     **/
    private void resolveContent(OfflineMessageBean<?> msg) {
        // If the message payload is not a MsgThreadViewBean the cast throws, nothing is posted and
        // no popup appears.
        try {
            MsgThreadViewBean bean = (MsgThreadViewBean) msg.getVal();
            replyView.setTID(bean.getTID());
            replyView.setRID(bean.getRID());
            replyView.setReplyUID(msg.getSUID());
            // A non-positive SRID is stored as null, so SRID 0 becomes null while SRID 15 stays
            // 15.
            replyView.setReplySRID(bean.getSRID() <= 0 ? null : bean.getSRID());
            replyView.setCID(bean.getCID());
            replyView.setFID(bean.getFID());
            // A null sender name becomes an empty string, so the hint shows only its prefix
            // instead of the text "null".
            replyView.setRName(bean.getFromUName() == null ? "" : bean.getFromUName());
            // The popup is shown on uiHandler 100 ms later rather than inside the click handler.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The popup is built once and reused; its listener captures no message data
                    // and reads replyView when sending.
                    if (inputDialog == null)
                        inputDialog = new ExpressionInputPopup(hostActivity, uiHandler,
                                new ExpressionInputPopup.SendListener() {

                                    @Override
                                    public void onSend(Editable text) {
                                        // Null text sends nothing; otherwise the trimmed text is
                                        // sent, even when trimming leaves it empty.
                                        if (text != null) {
                                            String content = text.toString().trim();
                                            replyView.setContent(content);
                                            // it now should push the message to destination
                                            liferangeApi.replySub(replyView, ApiConfig.getBaseUrl() + "Thread/Reply/Sub", new ResponseHandler() {

                                                // A reply counts as successful only when data is
                                                // non-null and state is zero or more; the server's
                                                // ID and the current user's nickname, or the name
                                                // when the nickname is null, are then copied into
                                                // replyView. It always returns null.
                                                public String saveResult(ResponseBean<?> response, ApiRequest request) {
                                                    if (response.getData() != null && response.getState() >= 0) {
                                                        BBSSubReplyView resultView = (BBSSubReplyView) response
                                                                .getData();
                                                        replyView.setID(resultView.getID());
                                                        String nick = UserSession.CurrentFamilyCache.getCurrentUser().getNickName();
                                                        replyView.setUName(nick == null ? UserSession.CurrentFamilyCache
                                                                .getCurrentUser().getName() : nick);
                                                        ToastUtil.show(R.string.send_success);
                                                    } else
                                                        ToastUtil.show(R.string.send_failed);
                                                    return null;
                                                }

                                                @Override
                                                public Object parseResponse(ResponseBean response, ApiRequest request) {
                                                    // All parsing goes through saveResult, so the toast
                                                    // is the only feedback the caller gets.
                                                    return saveResult(response, request);
                                                }
                                            });
                                        }
                                    }
                                });
                    // The hint is the fixed prefix followed by the name of the person being
                    // replied to.
                    inputDialog.showHint("回复" + replyView.getRName());

                }
            }, 100);
        } catch (Exception e) {
            // ignored: no reply is prepared for this message
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The list position is shifted down by one, so position 1 reads message 0. An
                // out-of-range index yields null or throws, and either error ends in the catch
                // below.
                OfflineMessageBean<?> bean = adapter.getMessageAt(position - 1);
                // thread reply messages open the comment page
                if (bean.getType() == 2088
                        || bean.getType() == 2087) {
                    MsgThreadViewBean msg = (MsgThreadViewBean) bean.getVal();
                    StringBuffer buffer = new StringBuffer();
                    // Builds a relative page path; with TID 5, CID 3, RID 8, FID 2 and reply UID 9
                    // it becomes
                    // "/Community/html/totalComments.html?TID=5&CID=3&RID=8&FID=2&TUID=9&FromNotify=1".
                    buffer.append("/Community/html/totalComments.html?TID=")
                            .append(msg.getTID()).append("&CID=").append(msg.getCID())
                            .append("&RID=").append(msg.getRID()).append("&FID=")
                            .append(msg.getFID()).append("&TUID=").append(msg.getReplyUID())
                            .append("&FromNotify=1");
                    // The target activity receives the path plus the thread and circle IDs and a
                    // title resource as extras.
                    Intent intent = new Intent(hostActivity, LifeRangeOpenListActivity.class);
                    intent.putExtra("url", buffer.toString());
                    intent.putExtra("Tid", msg.getTID());
                    intent.putExtra("Cid", msg.getCID());
                    intent.putExtra("title", getResources().getText(R.string.life_note_comm));
                    hostActivity.startActivity(intent);
                }
            } catch (Exception e) {
                Logger.logError(this, e);
            }

        }
    };

    @Override
    protected BaseAdapter getListAdapter() {
        // The adapter and notifyService are created together on the first call; later calls return
        // the same adapter.
        if (adapter == null) {
            adapter = new BbsNotifyAdapter(hostActivity);
            notifyService = new MessageTextFormatter(hostActivity);
        }
        return adapter;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    @Override
    protected void onDataCleared() {
        // clearMessages also refreshes the list, unlike insertMessage.
        adapter.clearMessages();
    }

    @Override
    protected void insertMessage(int i, OfflineMessageBean<?> message) {
        // Only index 0 prepends; any other index appends, and the list is not refreshed here.
        adapter.addMessage(i, message);
    }

    @Override
    protected int[] getSyncTypes() {
        // Returns the same array instance on every call, so changes made by a caller affect later
        // syncs.
        return typeCodes;
    }

    /**
     * Switches the host to tab 1; the cast fails if the host is not a NotifyActivity.
     */
    @Override
    protected void onNewMessagesFlagged() {
        ((NotifyActivity) hostActivity).selectTab(1);
    }

    @Override
    protected MessageType getRouterType() {
        return MessageType.CIRCLE_SERVICE_ROUTER;
    }

    /**
     * Also serves as the click listener for every row's review button, which finds its row through
     * a position stored in a view tag.
     */
    private class BbsNotifyAdapter extends BaseAdapter implements View.OnClickListener {

        private final String dateFormat = "yyyy-MM-dd";
        private List<OfflineMessageBean<?>> messages;
        private BaseActivity activity;
        private ImageLoader imageLoader;

        private DisplayImageOptions displayOptions;

        public BbsNotifyAdapter(BaseActivity baseActivty) {
            // The activity comes from getActivity(), not from the constructor argument.
            this.activity = (BaseActivity) getActivity();
            if (messages == null) {
                messages = new ArrayList<OfflineMessageBean<?>>();
            }
            initImageLoader();
        }

        private void initImageLoader() {
            // If setup fails the error is logged and imageLoader may stay null, in which case
            // getView's outer catch logs each row's avatar failure and skips the rest of that
            // row's binding.
            try {

                imageLoader = ImageLoader.getInstance();

                displayOptions = BitmapUtils.buildDisplayOptions(
                        -1, true);
            } catch (Exception e) {
                Logger.logError(this, e);
            }
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        public OfflineMessageBean<?> getMessageAt(int i) {
            // Indexes at or past the end return null; a negative index still throws from the list.
            return getCount() > i ? messages.get(i) : null;
        }

        @Override
        public Object getItem(int arg0) {
            return getMessageAt(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Every item reports ID 0, so IDs cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final OfflineMessageBean msg = messages.get(position);
            BbsItemHolder holder;
            // A new row inflates its layout through ViewInjector, which fills the holder's
            // @ViewInject fields; a recycled row reuses the holder kept in its tag.
            if (view == null) {
                holder = new BbsItemHolder();
                view = ViewInjector.getInstance().inflateView(holder, activity, true);
                holder.reviewBtn.setOnClickListener(this);
                view.setTag(holder);
            } else {
                holder = (BbsItemHolder) view.getTag();
            }
            Exception ex;
            try {
                // The avatar is requested by sender UID and loaded only when a URL could be built.
                String url = BitmapUtils.buildUrl("userAvatar?", msg.getSUID(), false);
                if (url != null) {
                    imageLoader.displayImage(url, holder.bbsIcon, displayOptions);
                }
                // Stores the row position on the button so onClick can find the message again.
                holder.reviewBtn.setTag(R.id.bbs_review, Integer.valueOf(position));
                // The timestamp is treated as epoch milliseconds and shown as yyyy-MM-dd.
                Date date = new Date(msg.getTimeStamp());
                holder.timeTxt.setText(DateUtils2.formatDate(date, this.dateFormat));
                MsgThreadViewBean msgContent;
                if (msg.getType() == 2088
                        || msg.getType() == 2087) {
                    msgContent = (MsgThreadViewBean) msg.getVal();
                    String vsmName = msgContent.getToUName();
                    // Type 2087 always shows a fixed resource name. Type 2088 shows the "me"
                    // resource when the message RID equals the reply UID, and the receiver's name
                    // otherwise.
                    if (msg.getType() == 2087) {
                        vsmName = getString(R.string.life_orgnote);
                    } else {
                        if (msg.getRID() == msgContent.getReplyUID())
                            vsmName = getString(R.string.me);
                    }
                    holder.reviewBtn.setVisibility(View.VISIBLE);
                    holder.reviewBtn.setOnClickListener(this);
                    holder.toTxt.setVisibility(View.VISIBLE);

                    // The name is coloured blue and the separator plus the quoted content grey;
                    // emoticon codes in the grey part are replaced by images sized for toTxt.
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(colorize(vsmName, R.color.clr_3e65db));
                    builder.append(SmileUtils.getSmiledText(activity,
                            colorize(separator + msgContent.getToContent(), R.color.clr_747474),
                            true,
                            holder.toTxt));
                    holder.toTxt.setText(builder, TextView.BufferType.SPANNABLE);

                    holder.fromName.setText(msgContent.getFromUName());
                    holder.fromTxt
                            .setText(SmileUtils.getSmiledText(activity, msgContent.getFromContent(), true, holder.fromTxt));
                    return view;
                } else if (msg.getType() == 2089) {
                    // If the payload is not an OfflineMessageContent, the row keeps its earlier
                    // texts and the button gets a listener that toasts the exception message.
                    try {
                        OfflineMessageContent content = (OfflineMessageContent) msg.getVal();
                        final String ttName = getString(R.string.life_orgnote);
                        // Rows of this type cannot be replied to, so the button is hidden while
                        // the quoted line stays visible.
                        holder.reviewBtn.setVisibility(View.INVISIBLE);
                        holder.toTxt.setVisibility(View.VISIBLE);

                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(colorize(ttName, R.color.clr_3e65db));
                        builder.append(SmileUtils.getSmiledText(activity,
                                colorize(separator + content.getContent(), R.color.clr_747474),
                                true,
                                holder.toTxt));
                        holder.toTxt.setText(builder, TextView.BufferType.SPANNABLE);

                        holder.fromName.setText(content.getUName());
                        holder.fromTxt
                                .setText(SmileUtils.getSmiledText(activity, "赞了你的生活圈帖子", true, holder.fromTxt));

                        return view;
                    } catch (Exception e) {
                        final Exception ex1 = e;
                        holder.reviewBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Toast.makeText(activity, "点赞:" + ex1.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        });

                        return view;
                    }

                } else {
                    // All other synced types show a fixed caption, then the sender name in blue
                    // when the formatter finds one, followed by the group title.
                    holder.reviewBtn.setVisibility(View.INVISIBLE);
                    holder.toTxt.setVisibility(View.INVISIBLE);

                    holder.fromName.setText("成员变动");

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    String senderName = notifyService.getSenderName(msg);
                    if (senderName != null)
                        builder.append(colorize(senderName, R.color.clr_3e65db));
                    builder.append(notifyService.getGroupTitle(msg));
                    holder.fromTxt.setText(SmileUtils.getSmiledText(activity, builder, true, holder.fromTxt));
                    return view;
                }
            } catch (Exception e) {
                ex = e;
            }
            // Reached only when binding threw; the error is logged and the partly bound row is
            // still returned.
            Logger.logError(this, ex);
            return view;
        }

        /**
         * Colours the whole string with one span; the text must be non-null.
         */
        private SpannableString colorize(String text, int colorResId) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(activity.getResources().getColor(colorResId)), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }

        public void addMessage(int i, OfflineMessageBean<?> message) {
            // Index 0 puts the message at the top; every other index appends it at the end.
            if (i == 0)
                messages.add(0, message);
            else
                messages.add(message);
        }

        public void clearMessages() {
            messages.clear();
            // Clearing refreshes the list at once so stale rows disappear.
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.bbs_review:
                        // The tagged position is used directly, with no one-row shift as in the
                        // item click handler.
                        int pos = (Integer) v.getTag(R.id.bbs_review);
                        OfflineMessageBean<?> msg = adapter.getMessageAt(pos);
                        resolveContent(msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                Logger.logMessage(this, e.getMessage());
            }
        }
    }

    @Page(pageId = R.layout.item_msg_bbs)
    final class BbsItemHolder {
        @ViewInject(id = R.id.bbs_fromtxt)
        TextView fromTxt;
        @ViewInject(id = R.id.bbs_icon)
        ImageView bbsIcon;
        @ViewInject(id = R.id.bbs_name)
        TextView fromName;
        @ViewInject(id = R.id.bbs_toTxt)
        TextView toTxt;
        @ViewInject(id = R.id.bbs_time)
        TextView timeTxt;
        @ViewInject(id = R.id.bbs_review)
        TextView reviewBtn;
    }

    /**
     * Sets the eight message type codes this tab syncs and displays.
     */
    public CommunityNotifyFragment() {
        // message types shown on this tab
        typeCodes = new int[]{2087, 2088,
                2089, 2080, 2081, 2082,
                2083, 2084};
    }

}
