/*
 * Compound row that inflates fucmember_item into itself and shows one care number's seq, name and
 * phone. setFuncFamNumView loads an entry and remembers its seq. Touching the row or pressing its
 * delete button reports that seq to the listener set by setMemNumberOnclickListener, so that
 * listener must be set before the user can interact.
 */
package com.syvovio.activity.where;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.fphone.bean.FuncFamNumView;

import com.syvovio.mhome.R;

public class FuncMemberadapter extends LinearLayout {
	Context context;
	/**
	 * Zero until setFuncFamNumView is called; this is the value reported on touch and on delete.
	 */
	int seq;
	
	private LinearLayout itemView;
	private TextView seqView;
	private TextView nameView;
	private TextView phoneView;
	private Button deleteButton;
	private MemberActionListener listener;
	
	interface MemberActionListener{
		void onMemberTouch(int seq);
		void onMemberDelete(int seq);
	}
	
	public FuncMemberadapter(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}
	
	private void initView(Context context){
		// Passing this as the root attaches the inflated layout to this view, and inflate then
		// returns that root, so itemView is this row itself.
		itemView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fucmember_item, this);
		seqView = (TextView) itemView.findViewById(R.id.member_seq);
		nameView = (TextView) itemView.findViewById(R.id.member_name);
		phoneView = (TextView) itemView.findViewById(R.id.member_phone);
		deleteButton = (Button) itemView.findViewById(R.id.btn_delPhone);
		
		// Fires for each touch event, not only for a completed tap, and returns false so the event
		// is not consumed.
		itemView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listener.onMemberTouch(seq);
				return false;
			}
		});
		deleteButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				listener.onMemberDelete(seq);
			}
		});
	}

	public void setMemNumberOnclickListener(MemberActionListener listener){
		this.listener = listener;
	}
	private void setSeq(int seq){
		this.seq = seq;
		this.seqView.setText(String.valueOf(this.seq));
	}
	public void setFuncFamNumView(FuncFamNumView funcFamNumView){
		String name = funcFamNumView.getName();
		String phone = funcFamNumView.getPhone();
		setSeq(funcFamNumView.getSeq());
		setNameAndPhone(name,phone);
		
	}
	private void setNameAndPhone(String name,String phone){
		nameView.setText(name);
		phoneView.setText(phone);
	}
}
