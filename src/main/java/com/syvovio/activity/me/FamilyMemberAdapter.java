/*
 * Lists family members as rows showing avatar, name and experience points, highest experience
 * first. The constructor sorts the given list in place and keeps it, so getView indexes the sorted
 * order. Each row first gets a portrait chosen by gender. The shared image loader then replaces it
 * when the member has an avatar URL.
 */
package com.syvovio.activity.me;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;

import com.syvovio.BaseActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FamilyMemberAdapter extends BaseAdapter {
	private final String logTag = "AdapterForLinearLayout";

	private ArrayList<FamilyMemberInfo> members = null;

	private BaseActivity context;
	
	//图像加载
	private ImageLoader imageLoader = null;
	private DisplayImageOptions displayOptions = null;
	
	private LayoutInflater inflater;

	/**
	 * datas must not be null, since sorting calls size() on it, and the caller's list itself is
	 * reordered.
	 */
	public FamilyMemberAdapter(BaseActivity context,
			ArrayList<FamilyMemberInfo> datas) {
		this.context = context;
		members = sortMembersByExp(datas);
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//图像缓存处理的对象初始化
		this.imageLoader = ImageLoader.getInstance();
		this.displayOptions = BitmapUtils.buildDisplayOptions(-1, true);
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A fresh row is inflated on every call, so the recycled convertView passed in is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		convertView = inflater.inflate(
				R.layout.family_asset_item, null);

		ImageView portrait = (ImageView) convertView
				.findViewById(R.id.img_member_portrait);
		TextView txtNickname = (TextView) convertView
				.findViewById(R.id.txt_member_nickname);
		TextView txtMoney = (TextView) convertView
				.findViewById(R.id.txt_member_money);

		FamilyMemberInfo member = members.get(position);

		txtNickname.setText(member.getMemberName());
		txtMoney.setText(String.valueOf(member.getUserExp()));
		
		String picurl = BitmapUtils.buildAvatarUrl(member.getUserInfo());
		try {

			// The gender drawable is set first so a row has a portrait before, or without, the
			// network avatar. Errors in this block are printed and leave the row as built so far.
			if (member.getUserInfo().isGender()) {
				portrait.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.boy));
			} else {
				portrait.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.girl));
			}
			if (picurl != null) {
				imageLoader.displayImage(picurl, portrait, displayOptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		convertView.setTag(position);//存储选择的位置

		return convertView;
	}
	
	/**
	 * Exchange sort into descending experience order, swapping inside the given list and returning
	 * that same list. For values 3, 7, 5: i=0 swaps 3 and 7, giving 7, 3, 5; i=1 swaps 3 and 5,
	 * giving 7, 5, 3. Equal values never trigger a swap.
	 */
	private ArrayList<FamilyMemberInfo> sortMembersByExp(
			ArrayList<FamilyMemberInfo> members) {

		int size = members.size();
		for (int i = 0; i < size; i++) {
			for (int j = i + 1; j < size; j++) {
				if (members.get(i).getUserExp() < members.get(j).getUserExp()) {
					FamilyMemberInfo tmp = members.get(i);
					members.set(i, members.get(j));
					members.set(j, tmp);
				}
			}
		}

		return members;
	}

}
