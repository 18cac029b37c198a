/*
 * Handles a long press on a row of the email dialog by asking whether to delete that entry. The
 * dialog is offered only for items with a negative index, such as addresses typed in through the
 * add button, which get -1. OK hands the row position and email key to DeleteEmailItemListener.
 */
package com.sollaren.ui.component;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.mcomet2.R;

class EmailLongClickListener implements AdapterView.OnItemLongClickListener
{
	final MultiSelectField owner;
	final ListView listView;

	EmailLongClickListener(MultiSelectField field, ListView list)
	{
		this.owner = field;
		this.listView = list;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
			// position indexes the list as shown, which may be filtered, so the item is read
			// through the current email adapter.
			int index = owner.emailAdapter.getItem(position).index;
			String key = owner.emailAdapter.getItem(position).key;
			if(index < 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
				builder.create();
				builder.setTitle("'" + owner.emailAdapter.getItem(position).key + "'");
				builder.setMessage("Delete this item?");
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton("OK", new DeleteEmailItemListener(this, position, key));

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				builder.show();

			}
		
		// Always returns true, so the press is consumed even when no dialog opens.
		return true;
	}
}
