package com.milerel.kclientlibv40;

import android.support.v7.widget.RecyclerView;
import android.view.View;

// This is the adapter's ViewHolder class, which allows the adapter to re-use display rows.


	class RecyclerViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Holds only the row view; no other per-row state is kept.
		 */
		public RecyclerViewHolder(View itemView)
		{
			super(itemView);
		}
		
	}
