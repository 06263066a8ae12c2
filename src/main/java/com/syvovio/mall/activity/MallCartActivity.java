/*
 * Loads the shopping cart from the mall API, flattens every vendor's goods into one list, and lets
 * the user tick rows, change quantities, delete entries and go to checkout. onInit sets up the
 * header and settle button, then loadCart's response feeds showCart, which creates the one
 * CartAdapter and hands it the rows. The adapter owns the row list, and its notifyDataSetChanged
 * override recomputes the total of the ticked rows shown in txt_price and the quantity of all rows
 * stored in the user session. Checkout starts MallPayCartActivity with the ticked goods, and
 * onActivityResult drops those rows once an order is created or paid.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallCart;
import com.syvovio.mall.bean.MallGoodSimple;
import com.syvovio.mall.bean.MallOpContent;
import com.syvovio.mall.bean.MallShopSimple;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MallCartActivity extends DataLoadingActivity {
    @ViewInject(value = android.R.id.list)
    private ListView list;
    @ViewInject(value = R.id.btn_settle)
    private Button btn_settle;
    /**
     * Client for one server type from the shared factory; loading, deleting and quantity changes
     * in this screen all go through it.
     */
    private AppManagerApi apiClient = (AppManagerApi)ApiClientFactory.getInstance()
            .getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    @ViewInject(value = R.id.txt_price)
    private TextView txt_price;
    @ViewInject(value = R.id.activity_title)
    private ActivityHeaderLayout activity_title;

    private CartAdapter cartAdapter;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        // Views must be set up before loadCart, because showCart writes into the injected list and
        // price views.
        super.onInit(savedInstanceState);
        initViews();
        loadCart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the checkout started with request code 100. A paid order removes
        // the ticked rows and closes the cart; a created but unpaid order only removes them and
        // keeps the screen open.
        if (resultCode == RESULT_OK) {
            if (data.getBooleanExtra("pay_success", false)) {
                cartAdapter.removeSelected();
                this.finish();
            } else if(data.getBooleanExtra("order_created", false)){
                if(cartAdapter != null){
                    cartAdapter.removeSelected();
                }
            }
        }
    }

    private void initViews() {
        // Starts at zero so the label is formatted before any cart data arrives.
        txt_price.setText("0.00");
        activity_title.setTitle(R.string.s225);
        activity_title.setLeftButtonClicklistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //结算
        btn_settle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast fires both when the cart is empty or not yet loaded and when rows
                // exist but none is ticked.
                if(cartAdapter!=null&&cartAdapter.getCount()>0){
                    if(cartAdapter.getSelectedGoods().size()==0){
                        ToastUtil.show("请选择商品");
                        return;
                    }
                    Intent intent = new Intent(MallCartActivity.this, MallPayCartActivity.class);
                    // Only ticked goods are sent, as an ArrayList extra under "goods"; the request
                    // code 100 is what onActivityResult answers.
                    intent.putExtra("goods", cartAdapter.getSelectedGoods());
                    startActivityForResult(intent, 100);
                }else{
                    ToastUtil.show("请选择商品");
                }
            }
        });
    }

    private void loadCart() {
        // Queries the whole cart with no body or parameters; parseResponse hands off to
        // saveResult, which returns null because the result is used only for its side effect.
        apiClient.doMallHttpRequestAsync(ApiEndpoint.QUERY_SHOPPING_CAR, null, null, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                return saveResult(responseBean,request);
            }

            public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
                // A negative state or missing data leaves the current list as it is, with no
                // message to the user.
                if (responseBean.getState() >= 0
                        && responseBean.getData() != null) {
                    showCart((MallCart) responseBean.getData());
                }
                return null;
            }
        });
    }

    /**
     * Null shops, shops without goods and null goods are skipped, so each row wraps a non-null
     * goods object. Example: two vendors with 2 and 1 goods give a 3-row list.
     */
    private void showCart(MallCart cart) {
        if (cart != null && cart.getVendors() != null) {

            List<MallShopSimple> list = cart.getVendors();
            ArrayList<CartItem> dataList = new ArrayList<CartItem>();

            for (MallShopSimple shop : list) {
                if (shop != null && shop.getShopGoods() != null) {

                    for (MallGoodSimple goods : shop.getShopGoods()) {
                        if (goods != null) {
                            dataList.add(new CartItem(goods));
                        }
                    }
                }
            }

            // The adapter is created and attached once; later loads only replace its rows. It is
            // built here, after the activity exists, because its constructor reads dimensions from
            // resources.
            if (cartAdapter == null) {
                cartAdapter = new CartAdapter();
                this.list.setAdapter(cartAdapter);
            }

            cartAdapter.setItems(dataList);
        }
    }

    /**
     * Pairs a cart goods entry with the row's tick state. Rows start unticked, so every reload
     * clears earlier selections.
     */
    private class CartItem {
        public CartItem(MallGoodSimple goods) {
            this.goods = goods;
            selected = false;
        }

        boolean selected;
        MallGoodSimple goods;
    }

    private class CartAdapter extends BaseAdapter {
        /**
         * Null until the first load; getCount then reports 0, and the other readers check for
         * null.
         */
        private ArrayList<CartItem> items = null;
        /**
         * Time of the last accepted quantity change. It is shared by every row, so a tap on any
         * row within 400 ms of the last one is ignored.
         */
        private long lastClickTime = 0;

        /**
         * Row heights in pixels: the taller one is used only when a row shows both the attribute
         * line and the buy-limit label.
         */
        private int normalItemHeight = 0;
        private int tagItemHeight = 0;

        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions displayOptions = BitmapUtils.buildDisplayOptions(-1, false);
        /**
         * Always two decimals, so 5 becomes "5.00" and 12.345 rounds to two places.
         */
        private DecimalFormat priceFormat = new DecimalFormat("0.00");
        @Override
        public Object getItem(int position) {
            return getCartItem(position);
        }

        public CartAdapter() {
            normalItemHeight = getResources().getDimensionPixelSize(R.dimen.goods_item_height);
            tagItemHeight = getResources().getDimensionPixelSize(R.dimen.goods_item_height2);
        }

        /**
         * Builds a new list on each call, keeping row order. An empty list means nothing is
         * ticked.
         */
        public ArrayList<MallGoodSimple> getSelectedGoods() {
            ArrayList<MallGoodSimple> sels = new ArrayList<MallGoodSimple>();
            if (items != null) {
                for (CartItem item : items) {
                    if (item.selected) {
                        sels.add(item.goods);
                    }
                }
            }
            return sels;
        }

        /**
         * Drops in place every row whose goods status is -12 before storing the list. The i--
         * recheck after each removal handles neighbours: [a(-12), b(-12), c] removes a, revisits
         * index 0, removes b, and keeps c.
         */
        public void setItems(ArrayList<CartItem> items) {
            if(items != null){
                for(int i = 0 ; i < items.size() ;  i++ ){
                    if(items.get(i).goods.getGoodsStatus() == -12){
                        items.remove(i);
                        i--;
                    }
                }
            }
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Asks the server to delete the row's purchase by purchase ID under "purchaseIds". The
         * local row at the captured position is removed only after a non-negative state, and the
         * list then refreshes totals.
         */
        public void deleteItem(final int position) {
            int purchaseID = getCartItem(position).goods.getPurchase().getPurchaseID();

            java.util.Map<String, Object> params = new HashMap<String, Object>();
            params.put("purchaseIds", purchaseID);
            apiClient.doMallHttpRequestAsync(ApiEndpoint.DELETE_SHOPPNG_CAR, null, params, new ResponseHandler() {
                @Override
                public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                    return saveResult(responseBean,request);
                }

                public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
                    if (responseBean.getState() < 0) {
                        ToastUtil.show("删除失败!");
                    } else {
                        ToastUtil.show("删除成功");
                        items.remove(position);
                        notifyDataSetChanged();
                    }
                    return null;
                }
            });
        }

        /**
         * Same in-place removal pattern as setItems, using the tick flag. It refreshes totals even
         * when the list is null.
         */
        private void removeSelected() {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).selected) {
                        items.remove(i);
                        i--;
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Debounces taps to 400 ms, then sends one MallOpContent with the cart item ID and the new
         * count. Example: taps at 1000 ms and 1300 ms send only the first.
         */
        public void updateNum(final int position, final int count) {
            long nowtime = System.currentTimeMillis();
            if (nowtime - lastClickTime < 400) {
                    return;
            }
            lastClickTime = nowtime;

            MallOpContent content = new MallOpContent();
            content.setContentId(getCartItem(position).goods.getCartItemID());
            content.setGoodsNum(count);
            MallOpContent[] param = new MallOpContent[] { content };
            apiClient.doMallHttpRequestAsync(ApiEndpoint.MODIFY_SHOPPNG_CAR, param, null, new ResponseHandler() {
                @Override
                public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                    return saveResult(responseBean,request);
                }

                public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
                    if (responseBean != null) {
                        if (responseBean.getState() >= 0) {
                            // The local count changes only after the server accepts it, and that
                            // redraws the row and the totals.
                            items.get(position).goods.setNum(count);
                            notifyDataSetChanged();
                        } else if (responseBean.getState() == -6) {
                            ToastUtil.show(R.string.mall_good_store_limit);
                        }else if (responseBean.getState() == -25) {
                            ToastUtil.show(getString(R.string.mall_good_buy_limit2, getCartItem(position).goods.getBuyLimit()));
                        }
                    }
                    return null;
                }
            });
        }

        /**
         * Every list change goes through here, so the price label and session count are
         * recalculated before the ListView redraws.
         */
        @Override
        public void notifyDataSetChanged() {
            updateTotalPrice();
            updateCount();

            super.notifyDataSetChanged();
        }

        /**
         * Counts the quantity of every row, ticked or not, and stores it in the current family
         * cache. Example: rows with quantities 2 and 3 store 5.
         */
        private void updateCount() {
            int allcount = 0;
            if (items != null) {
                for (CartItem item : items) {
                    allcount += item.goods.getNum();
                }
            }
            UserSession.CurrentFamilyCache.setCartCount(allcount);
        }

        /**
         * Sums sell price times quantity over ticked rows only. Example: 12.5 x 2 plus 3 x 1 shows
         * "￥28.00"; with nothing ticked it shows "￥0.00".
         */
        private void updateTotalPrice() {
            float allprice = 0;
            if (items != null && !items.isEmpty()) {
                for (CartItem item : items) {
                    if (item.selected) {
                        float price = item.goods.getPurchase().getSellPrice();
                        allprice += price * item.goods.getNum();
                    }
                    
                }
            }
            txt_price.setText("￥" + priceFormat.format(allprice));
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Indexes the list directly, so the position must lie within the current rows.
         */
        public CartItem getCartItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CartItem item = getCartItem(position);

            ViewHolder viewHolder;
            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse the cache instead of calling findViewById again.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
                convertView = mInflater.inflate(R.layout.mall_shopping_car_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.selected = (CheckBox) convertView.findViewById(R.id.selected);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.shopcar_item_prodImage_img);
                viewHolder.countText = (TextView) convertView.findViewById(R.id.shopcar_item_prodCount_text);
                viewHolder.name = (TextView) convertView.findViewById(R.id.shopcar_item_prodName_text);
                viewHolder.price = (TextView) convertView.findViewById(R.id.shopcar_item_prodPrice_text);
                viewHolder.size = (TextView) convertView.findViewById(R.id.shopcar_item_size);
                viewHolder.reduceButton = (TextView) convertView.findViewById(R.id.pop_reduce);
                viewHolder.addButton = (TextView) convertView.findViewById(R.id.pop_add);
                viewHolder.buyLimitText = (TextView)convertView.findViewById(R.id.buy_limit);
                viewHolder.contentLayout = (LinearLayout)convertView.findViewById(R.id.main_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //商品图片
            if( item.goods.getPhoto()!=null){
                String coverUrl = BitmapUtils.buildFileUrl(item.goods.getPhoto(), false);
                imageLoader.displayImage(coverUrl,viewHolder.image,displayOptions);
            }

            //数据加载
            viewHolder.selected.setOnCheckedChangeListener(null);
            viewHolder.selected.setChecked(item.selected);

            viewHolder.name.setText(item.goods.getName());
            viewHolder.price.setText("￥ "
                    + priceFormat.format(
                            item.goods.getPurchase().getSellPrice()));
            viewHolder.countText.setText(String.valueOf(item.goods
                    .getNum()));


            Map<String, Object> attrs = item.goods.getPurchase().getAttributesContent();
            if(attrs == null || attrs.isEmpty()){
                viewHolder.size.setVisibility(View.GONE);
            }else{
                viewHolder.size.setVisibility(View.VISIBLE);
                StringBuilder itemsb = new StringBuilder();
                // Joins the attribute values, each followed by "; ", in the map's key order; the
                // keys are not shown. Example: values red and L give "red; L; ".
                for(String key : attrs.keySet()){
                    itemsb.append(attrs.get(key)).append("; ");
                }
                viewHolder.size.setText(itemsb.toString());
            }

            // The label is shown only for a real limit between 1 and Integer.MAX_VALUE - 1.
            if(item.goods.getBuyLimit() > 0 && item.goods.getBuyLimit() != Integer.MAX_VALUE) {
                viewHolder.buyLimitText.setVisibility(View.VISIBLE);
                viewHolder.buyLimitText.setText("限购"+item.goods.getBuyLimit()+"件");
            }else{
                viewHolder.buyLimitText.setVisibility(View.GONE);
            }

            // The taller height is used only when both the attribute line and the buy-limit label
            // are visible; if either is hidden the row uses the normal height.
            int itemHeight = (viewHolder.size.getVisibility() == View.GONE ||
                    viewHolder.buyLimitText.getVisibility() == View.GONE) ?
                            normalItemHeight : tagItemHeight;
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();

            // The row is inflated without a parent, so its layout params may be missing or of
            // another type; the ListView needs AbsListView.LayoutParams.
            if (!(lp instanceof AbsListView.LayoutParams)) {
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // Params are set only when the height changes, so already sized recycled rows do not
            // trigger another layout pass.
            if (lp.height != itemHeight) {
                lp.height = itemHeight;
                convertView.setLayoutParams(lp);
            }

            // The add button is greyed out when the count has reached a positive stock, or has
            // reached the buy limit. Example: limit 3 and count 3 grey it, and a tap shows the
            // per-account limit toast instead of sending a request.
            if ((item.goods.getPurchase().getStock() > 0 &&
                    item.goods.getNum() >= item.goods.getPurchase().getStock()) ||
                    item.goods.getNum() >= item.goods.getBuyLimit()) {
                viewHolder.addButton.setTextColor(getResources().getColor(R.color.goods_count_invalid));
                viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(item.goods.getPurchase().getStock() > 0 &&
                                item.goods.getNum() >= item.goods.getPurchase().getStock()) {
                            ToastUtil.show("该商品库存不足");
                        } else if (item.goods.getNum() >=
                                item.goods.getBuyLimit()) {
                            ToastUtil.show("每个账户限购" + item.goods.getBuyLimit() + "件");
                        }

                    }
                });
            } else {
                viewHolder.addButton.setTextColor(getResources().getColor(R.color.goods_count_valid));
                viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the server for one more; the shown count changes only after
                        // updateNum's response succeeds.
                        updateNum(position, item.goods.getNum() + 1);
                    }
                });
            }

            // At a count of 1 or less the minus button is made unclickable and greyed, so a
            // request never goes below 1 from this branch.
            if (item.goods.getNum() <= 1) {
                viewHolder.reduceButton.setClickable(false);
                viewHolder.reduceButton.setTextColor(getResources().getColor(R.color.goods_count_invalid));
            } else {
                viewHolder.reduceButton.setClickable(true);
                viewHolder.reduceButton.setTextColor(getResources().getColor(R.color.goods_count_valid));
                viewHolder.reduceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateNum(position, item.goods.getNum() - 1);
                    }
                });
            }

            // Ticking only updates the total price, not the session count, which does not depend
            // on selection.
            viewHolder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    item.selected = isChecked;
                    updateTotalPrice();
                }
            });
            // A tap on the row body opens the product detail with the goods ID under "id".
            viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            MallCartActivity.this, MallProductDetailActivity.class);
                    intent.putExtra("id", cartAdapter.getCartItem(position).goods.getID());
                    startActivity(intent);
                }
            });
            // A long press asks for confirmation; confirming calls deleteItem for this position
            // and closes the dialog. Returning true consumes the press so no normal click follows.
            viewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final ConfirmDialog dialog = new ConfirmDialog(MallCartActivity.this , R.style.appdialog);
                    dialog.setTitleRes(R.string.delete_dialog).setMessage(R.string.s226).setNegativeButton(R.string.cancel_quxiao)
                            .setPositiveButton(R.string.confirm, new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            cartAdapter.deleteItem(position);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Child views of one row, cached in the row's tag.
         */
        private class ViewHolder {
            public CheckBox selected;
            public ImageView image;
            public TextView countText;
            public TextView name;
            public TextView price;
            public TextView size;
            public TextView reduceButton;
            public TextView addButton;
            public TextView buyLimitText;
            public LinearLayout contentLayout;
        }
    }
}
