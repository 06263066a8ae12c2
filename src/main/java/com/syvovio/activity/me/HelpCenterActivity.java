/*
 * Shows a help page of ten question and answer pairs, where tapping a question shows or hides its
 * answer. onInit registers the activity as click listener on the back button and on the ten
 * question views. onClick routes by view id: back finishes, and each question toggles the answer
 * with the same number. Pairs toggle independently, so any number of answers can be open at once,
 * and their starting visibility comes from the layout.
 */
package com.syvovio.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/**
 * 帮助中心
 *
 */
public class HelpCenterActivity extends DataLoadingActivity implements View.OnClickListener{
	@ViewInject(id=R.id.btn_back)
	private Button mBackBtn;
	
	/**
	 * Fields pair by number, so problem_1_n opens answer_1_n. Adding a pair needs a field for each
	 * view, a listener in initListeners and a case in onClick.
	 */
	@ViewInject(id=R.id.problem_1_1)
	private TextView mProblem1Txt;
	
	@ViewInject(id=R.id.answer_1_1)
	private TextView mAnswer1Txt;
	
	@ViewInject(id=R.id.problem_1_2)
	private TextView mProblem2Txt;
	
	@ViewInject(id=R.id.answer_1_2)
	private TextView mAnswer2Txt;
	
	@ViewInject(id=R.id.problem_1_3)
	private TextView mProblem3Txt;
	
	@ViewInject(id=R.id.answer_1_3)
	private TextView mAnswer3Txt;
	
	@ViewInject(id=R.id.problem_1_4)
	private TextView mProblem4Txt;
	
	@ViewInject(id=R.id.answer_1_4)
	private TextView mAnswer4Txt;
	
	@ViewInject(id=R.id.problem_1_5)
	private TextView mProblem5Txt;
	
	@ViewInject(id=R.id.answer_1_5)
	private TextView mAnswer5Txt;
	
	@ViewInject(id=R.id.problem_1_6)
	private TextView mProblem6Txt;
	
	@ViewInject(id=R.id.answer_1_6)
	private TextView mAnswer6Txt;
	
	@ViewInject(id=R.id.problem_1_7)
	private TextView mProblem7Txt;
	
	@ViewInject(id=R.id.answer_1_7)
	private TextView mAnswer7Txt;
	
	@ViewInject(id=R.id.problem_1_8)
	private TextView mProblem8Txt;
	
	@ViewInject(id=R.id.answer_1_8)
	private TextView mAnswer8Txt;
	
	@ViewInject(id=R.id.problem_1_9)
	private TextView mProblem9Txt;
	
	@ViewInject(id=R.id.answer_1_9)
	private TextView mAnswer9Txt;
	
	@ViewInject(id=R.id.problem_1_10)
	private TextView mProblem10Txt;
	
	@ViewInject(id=R.id.answer_1_10)
	private TextView mAnswer10Txt;
	
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// Must follow the base initialization, because it calls setOnClickListener on each
		// annotated field.
		initListeners();
	}
	
	private void initListeners(){
		mBackBtn.setOnClickListener(this);
		// Only question views get a listener, so tapping an open answer does nothing and only its
		// question closes it.
		mProblem1Txt.setOnClickListener(this);
		mProblem2Txt.setOnClickListener(this);
		mProblem3Txt.setOnClickListener(this);
		mProblem4Txt.setOnClickListener(this);
		mProblem5Txt.setOnClickListener(this);
		mProblem6Txt.setOnClickListener(this);
		mProblem7Txt.setOnClickListener(this);
		mProblem8Txt.setOnClickListener(this);
		mProblem9Txt.setOnClickListener(this);
		mProblem10Txt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Uses finish directly, so no result is set for the caller.
		case R.id.btn_back:
			finish();
			break;
		case R.id.problem_1_1:
			// Only GONE counts as hidden. An answer that is VISIBLE or INVISIBLE is set to GONE so
			// its space collapses, and the next tap shows it.
			if(mAnswer1Txt.getVisibility() == View.GONE){
				mAnswer1Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer1Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_2:
			if(mAnswer2Txt.getVisibility() == View.GONE){
				mAnswer2Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer2Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_3:
			if(mAnswer3Txt.getVisibility() == View.GONE){
				mAnswer3Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer3Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_4:
			if(mAnswer4Txt.getVisibility() == View.GONE){
				mAnswer4Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer4Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_5:
			if(mAnswer5Txt.getVisibility() == View.GONE){
				mAnswer5Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer5Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_6:
			if(mAnswer6Txt.getVisibility() == View.GONE){
				mAnswer6Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer6Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_7:
			if(mAnswer7Txt.getVisibility() == View.GONE){
				mAnswer7Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer7Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_8:
			if(mAnswer8Txt.getVisibility() == View.GONE){
				mAnswer8Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer8Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_9:
			if(mAnswer9Txt.getVisibility() == View.GONE){
				mAnswer9Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer9Txt.setVisibility(View.GONE);
			}
			break;
		case R.id.problem_1_10:
			if(mAnswer10Txt.getVisibility() == View.GONE){
				mAnswer10Txt.setVisibility(View.VISIBLE);
			}else{
				mAnswer10Txt.setVisibility(View.GONE);
			}
			break;
		// Ids without a case land here and are ignored, so a new listener without a matching case
		// does nothing.
		default:
			break;
		}
		
	}
	
}
