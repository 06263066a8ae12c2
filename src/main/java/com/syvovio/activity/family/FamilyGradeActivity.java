/*
 * Shows a fixed table of family grades: a header row followed by one row per level holding its
 * number, its name from the family_grade_name string array and its point range from gradeRanges.
 * onInit sets the title, attaches a GradeAdapter built once from resources, and makes the back
 * button finish the activity.
 */
package com.syvovio.activity.family;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.util.ArrayList;

public class FamilyGradeActivity extends DataLoadingActivity {

	@ViewInject(id = R.id.list_family_grade)
	private ListView mListGrade;
	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	
	/**
	 * Point ranges in level order; their count, 10, sets how many level rows are built, so
	 * family_grade_name must have at least that many entries or loadRows throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] gradeRanges = {
			"0-400",
			"400-1400",
			"1400-3200",
			"3200-6000",
			"6000-10000",
			"10000-15400",
			"15400-22400",
			"22400-31200",
			"31200-42000",
			"超过42000"
	};

	@Override
	protected void onInit(Bundle savedInstanceState) {

		titleLayout.getmTitleView().setText(R.string.grade_description);

		mListGrade.setAdapter(new GradeAdapter());
		
		titleLayout.getmBtnBack().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
	}
	
	private class GradeAdapter extends BaseAdapter {
		
		/**
		 * Index 0 holds the header row; level rows follow in order.
		 */
		private ArrayList<GradeRow> rows = null;
		
		public GradeAdapter() {
			loadRows();
		}
		
		private void loadRows() {
			
			rows = new ArrayList<GradeRow>();
			
			Resources res = getResources();
			String[] grades = res.getStringArray(R.array.family_grade_name);
			
			// Header labels come first so position 0 can get its own background in getView.
			rows.add(new GradeRow(res.getString(R.string.grade),
					res.getString(R.string.family_grade_name),
					res.getString(R.string.family_grade_standard)));
			
			final int size = gradeRanges.length;
			for(int i = 0; i < size; i++) {
				// Level numbers are 1-based: i = 0 gives the row "1", the first grade name and
				// "0-400".
				rows.add(new GradeRow(String.valueOf(i + 1), grades[i], gradeRanges[i]));
			}
		}

		@Override
		public int getCount() {
			// With ten ranges this is 11, counting the header.
			return rows != null ? rows.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return rows != null && rows.size() > 0 ? rows.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final GradeRow row = rows.get(position);
			
			GradeViewHolder holder;
			
			if(convertView == null) {
				holder = new GradeViewHolder();
				convertView = LayoutInflater.from(FamilyGradeActivity.this).inflate(R.layout.item_family_grade, null);
				holder.gradeView = (TextView)convertView.findViewById(R.id.txt_grade);
				holder.nameView = (TextView)convertView.findViewById(R.id.txt_name);
				holder.standardView = (TextView)convertView.findViewById(R.id.txt_stadard);
				convertView.setTag(holder);
			} else
				holder = (GradeViewHolder) convertView.getTag(); 
			
			holder.gradeView.setText(row.grade);
			holder.nameView.setText(row.name);
			holder.standardView.setText(row.standard);
			
			// Both branches set backgrounds because a recycled view may still carry the header
			// style from position 0.
			if(position == 0) {
				holder.gradeView.setBackgroundResource(R.drawable.family_grade_table_1st_row);
				holder.nameView.setBackgroundResource(R.drawable.family_grade_table_1st_row);
				holder.standardView.setBackgroundResource(R.drawable.family_grade_table_1st_row);
			} else{
				
				holder.gradeView.setBackgroundResource(R.drawable.family_grade_table);
				holder.nameView.setBackgroundResource(R.drawable.family_grade_table);
				holder.standardView.setBackgroundResource(R.drawable.family_grade_table);
			}
			
			return convertView;
		}
	}
	
	private class GradeViewHolder {
	
		TextView gradeView;
		TextView nameView;
		TextView standardView;
	}
	
	/**
	 * Holds the three cell texts of one table row: grade number, grade name and point range.
	 */
	private class GradeRow {
		
		public GradeRow(String grade, String name, String standard) {
			this.grade = grade;
			this.name = name;
			this.standard = standard;
		}
		
		public String grade;
		public String name;
		public String standard;
	}
}
