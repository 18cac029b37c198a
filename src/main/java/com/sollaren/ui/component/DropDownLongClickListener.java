/*
 * Handles a long press on a row of the drop-down dialog by asking whether to delete that item.
 * Only items with a negative index are offered: the first entryCount items and values added in the
 * dialog. Items mapped to formField.choices get no dialog. OK hands the row position and label to
 * DeleteDropDownItemListener.
 */
package com.sollaren.ui.component;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.mcomet2.R;

class DropDownLongClickListener implements AdapterView.OnItemLongClickListener
{
	final MultiSelectField owner;
	final ListView listView;

	DropDownLongClickListener(MultiSelectField field, ListView list)
	{
		this.owner = field;
		this.listView = list;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
			// position is the row in the list as shown, which may be filtered, so the item is read
			// through the current adapter.
			int index = owner.dropDownAdapter.getItem(position).index;
			String label = owner.dropDownAdapter.getItem(position).label;
			if(index < 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
				builder.create();
				builder.setTitle("'" + owner.dropDownAdapter.getItem(position).label + "'");
				builder.setMessage("Delete this item?");
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton("OK", new DeleteDropDownItemListener(this, position, label));

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				builder.show();

			}
		
		// Returning true consumes the long press, so no item click follows it, even when no dialog
		// was opened.
		return true;
	}
}
