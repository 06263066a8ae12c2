/*
 * Shows the user's ticket owners as rows built directly into a LinearLayout, starting from the
 * list cached in MemoryCache under "ticketOwners". Tapping a row opens EditTicketOwnerActivity
 * with that owner, and the title bar's right button opens it with an add flag instead. A receiver
 * registered in onSetupViews and unregistered in onDestroy listens for "edit_ticket_owner", then
 * fetches the owners again from the server and rebuilds the rows.
 */
package com.syvovio.mall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallTicketOwner;
import com.syvovio.mall.bean.TickOwnerHolder;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;

import org.common.cache.MemoryCache;

import java.util.List;

/**
 * 管理购票人页面
 * 
 */
@Page(pageId = R.layout.mall_activity_manage_ticket_owner)
public class ManageTicketOwnerActivity extends TitleActivity {

   @ViewInject(id = R.id.title_bar)
   private TitleLayout titleLayout;

   @ViewInject(id = R.id.container)
   private LinearLayout container;

   /**
    * Filled from the cache at setup and replaced by each fetch; setupPage renders whatever this
    * list currently holds.
    */
   private List<MallTicketOwner> ownerList;
   
   private AppManagerApi apiClient = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
         ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER); 

   /**
    * On the action it is registered for, queries the server for the owners. A response with null
    * data keeps the current list and rows.
    */
   private BroadcastReceiver ownerReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equals("edit_ticket_owner")) {
            apiClient.doMallHttpRequestAsync(
                  ApiEndpoint.QUERY_TICKET_OWNERS, null, null, new ResponseHandler() {
                     @Override
                     public Object parseResponse(ResponseBean result, ApiRequest request) {

                        return saveResult(result, request);
                     }

                     public String saveResult(ResponseBean<?> result, ApiRequest request) {
                        if (result.getData() != null) {
                           // The data is cast to a list of MallTicketOwner, and the rows are then
                           // rebuilt from scratch.
                           ownerList = (List<MallTicketOwner>) result.getData();
                           setupPage();
                        }
                        return null;
                     }
                  });
         }
      }
   };

   /**
    * Nothing is loaded here; the data comes from the cache in onSetupViews and from the receiver.
    */
   @Override
   protected void onLoadData() {
   }

   @Override
   protected void onSetupViews() {
      super.onSetupViews();

      titleLayout.setTitleResource(R.string.manage_ticket_user_info, "manage_ticket_user_info");
      setTitleLayout(titleLayout);
      titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");
      titleLayout.setRightBackground(R.drawable.mall_add_icon, "add_icon");

      // When the cache is empty or absent, the container stays as laid out and fills only after a
      // broadcast arrives.
      ownerList = (List<MallTicketOwner>) MemoryCache.get("ticketOwners");
      if (ownerList != null && ownerList.size() != 0) {
         setupPage();
      }
      // onDestroy unregisters this receiver without any check, and unregistering a receiver that
      // was never registered throws IllegalArgumentException. The two calls must therefore stay
      // paired.
      registerReceiver(ownerReceiver, new IntentFilter("edit_ticket_owner"));
   }

   /**
    * 根据数据渲染页面
    */
   private void setupPage() {
      // Old rows are cleared first, so repeated calls after each broadcast do not stack duplicate
      // rows.
      container.removeAllViews();
      for (final MallTicketOwner owner : ownerList) {
         TickOwnerHolder holder = new TickOwnerHolder();
         // The holder's views are read only after inflateView has run on it.
         container.addView(ViewInjector.getInstance().inflateView(holder, context, false));
         holder.name.setText(owner.getName());
         holder.phone.setText(owner.getPhone());
         // INVISIBLE rather than GONE keeps the flag's space in the row layout.
         holder.defaultFlag.setVisibility(owner.isDefault() ? View.VISIBLE : View.INVISIBLE);
         // The choice mark is always hidden on this page.
         holder.choice.setVisibility(View.INVISIBLE);
         holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(context, EditTicketOwnerActivity.class);
               // owner is final for each iteration, so each row's listener opens its own owner.
               intent.putExtra("owner", owner);
               startActivityWithAnim(activity, intent);
            }
         });
      }
   }

   @Override
   public void onRightClick() {
      super.onRightClick();
      Intent addIntent = new Intent(context, EditTicketOwnerActivity.class);
      // Sends no owner, only add=true.
      addIntent.putExtra("add", true);
      startActivityWithAnim(activity, addIntent);
   }

   @Override
   protected void onDestroy() {
      // Pairs with the registerReceiver call in onSetupViews.
      unregisterReceiver(ownerReceiver);
      super.onDestroy();
   }
}
