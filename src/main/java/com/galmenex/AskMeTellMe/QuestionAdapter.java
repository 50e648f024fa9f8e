/*
 * Renders questions as list rows, each with a response badge, a date, the question text and a deal
 * marker. getView reuses recycled rows through a ViewHolder stored in each view's tag. It then
 * sets every one of those views for the current question, so a reused row shows the new question's
 * values.
 */
package com.galmenex.AskMeTellMe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmenex.AskMeTellMe.models.Question;

import java.util.ArrayList;

public class QuestionAdapter extends ArrayAdapter<Question> {

	private LayoutInflater inflater;
	private ArrayList<Question> questions;
	private int layoutResource;

	public QuestionAdapter(Context ctx, int layoutResource, ArrayList<Question> questions) {  
		super(ctx, layoutResource, questions);
		inflater = LayoutInflater.from(ctx);  
		this.questions = questions;  
		this.layoutResource = layoutResource;
	}  

	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  

		Question currentQuestion = questions.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {  
			
			convertView = inflater.inflate(layoutResource, null);

			viewHolder = new ViewHolder();
			viewHolder.responsesNum = (TextView)convertView.findViewById(R.id.tv_responses_number);
			viewHolder.responsesImg = (ImageView)convertView.findViewById(R.id.iv_responses_image);
			viewHolder.questionDate = (TextView)convertView.findViewById(R.id.tv_question_date);
			viewHolder.questionText = (TextView)convertView.findViewById(R.id.tv_question_text);
			viewHolder.dealImg = (ImageView)convertView.findViewById(R.id.iv_question_deal);
	
			convertView.setTag(viewHolder); 

		} else  {  
        
			viewHolder = (ViewHolder)convertView.getTag();  
		}

		if (currentQuestion != null) {

			// Unread responses take priority: with 3 unread out of 5, the badge shows 3 on the
			// unread image; with 0 unread out of 5, it shows 5 on the read image.
			if (currentQuestion.unreadResponses() > 0) {
								
				viewHolder.responsesImg.setImageResource(R.drawable.responses_unread_left);
				viewHolder.responsesNum.setText(Integer.toString(currentQuestion.unreadResponses()));
				
			} else {
				
				viewHolder.responsesImg.setImageResource(R.drawable.responses_read_left);
				viewHolder.responsesNum.setText(Integer.toString(currentQuestion.responseCount())); 
			}
			
			viewHolder.questionDate.setText(currentQuestion.prettyDate());  
			viewHolder.questionText.setText(currentQuestion.questionText());
		
			// The deal marker appears only in the list whose id is lv_open_questions_list, so
			// other lists can use this adapter without it.
			if (currentQuestion.hasCoupon() && parent.getId() == R.id.lv_open_questions_list) {
				
				// Visibility is switched only between VISIBLE and INVISIBLE, so the marker keeps
				// its space in the row either way.
				if (viewHolder.dealImg.getVisibility() == ImageView.INVISIBLE)
					viewHolder.dealImg.setVisibility(ImageView.VISIBLE);
			}
			else {
				
				if (viewHolder.dealImg.getVisibility() == ImageView.VISIBLE)
					viewHolder.dealImg.setVisibility(ImageView.INVISIBLE);
			}
		}
		return convertView;  
    }

	/**
	 * Caches the row's child views so that findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	private static class ViewHolder {
		
		TextView responsesNum;
		ImageView responsesImg;
		TextView questionDate; 
		TextView questionText;
		ImageView dealImg;
	}
}
