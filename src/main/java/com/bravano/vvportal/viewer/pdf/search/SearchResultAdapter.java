/*
 * An adapter that renders each search hit as a list row. Each row shows the highlighted snippet,
 * the outline title of the hit's page, and "page/total". Rows are recycled through a ViewHolder
 * stored as the row's tag, and getCount and getItem read the hit list passed in directly.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.viewer.pdf.outline.MenuItem;
import com.bravano.vvportal.viewer.pdf.search.model.SearchHit;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter {

	private Context context;

	private LayoutInflater inflater;

	private ArrayList<SearchHit> results;
	
	private ArrayList<MenuItem> outlines;
	
	private int pageCount;

	public SearchResultAdapter(Context context, int rid,
			ArrayList<SearchHit> results, ArrayList<MenuItem> outlines) {
		// rid only reaches ArrayAdapter; getView inflates viewer_item_search_result itself.
		super(context, rid, results);
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.results = results;
		this.outlines = outlines;
	}
	
	/**
	 * Returns the title of the first outline entry whose page equals the page exactly; pages
	 * without their own entry get "", not the nearest preceding heading.
	 */
	private String findOutline(int index){
	    
	    if(this.outlines != null){
	        int length = outlines.size();
	        for(int i = 0; i < length; i++){
	            MenuItem outline = outlines.get(i);
	            if(outline.page == index){
	                return outline.value;
	            }
	        }
	        
	        return "";
	    }else{
	        return "";
	    }
	}
	
	/**
	 * Used only as the denominator on each row; for example, a hit on page 12 with count 99 shows
	 * "12/99".
	 */
	public void setPageCount(int count){
		this.pageCount = count;
	}

	public SearchHit getResult(int index){

		if (this.results != null) {
			return results.get(index);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		// The backing list is counted directly, so rows follow changes to that list once
		// notifyDataSetChanged is called.
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return getResult(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row already carries its ViewHolder as a tag, so its child views are not
		// looked up again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView =inflater.inflate(
					R.layout.viewer_item_search_result, null);
			holder.resultText = (TextView) convertView
					.findViewById(R.id.result);
			holder.outlineText = (TextView) convertView
					.findViewById(R.id.outline);
			holder.pageNoText = (TextView) convertView
					.findViewById(R.id.pageNo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SearchHit result = getResult(position);
		holder.resultText.setText(result.getText());
		holder.outlineText.setText(findOutline(result.getIndex()));
		// getIndex is the page the hit was found on. It also selects the outline title shown on
		// the line above.
		holder.pageNoText.setText(result.getIndex() + "/" + this.pageCount);
		return convertView;
	}

	/**
	 * views holder.
	 * 
	 */
	private static class ViewHolder {

		TextView resultText;
		TextView outlineText;
		TextView pageNoText;
	}
}
