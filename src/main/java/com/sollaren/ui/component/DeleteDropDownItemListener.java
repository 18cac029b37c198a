/*
 * Deletes a drop-down item once the user presses OK in the confirm dialog that
 * DropDownLongClickListener opens. The row is looked up in the shown list and removed from the
 * full source list. The shown list and its adapter are then rebuilt, the label is taken out of the
 * selection, and the field is marked dirty and redrawn.
 */
package com.sollaren.ui.component;

import android.content.DialogInterface;

import com.sollaren.mcomet2.R;

class DeleteDropDownItemListener implements DialogInterface.OnClickListener
{
	/**
	 * Gives access both to the owning MultiSelectField and to the open dialog's ListView, which
	 * gets the rebuilt adapter.
	 */
	final DropDownLongClickListener longClick;
	final int position;
	final String label;
	DeleteDropDownItemListener(DropDownLongClickListener longClickListener, int itemPosition, String itemLabel)
	{
		longClick = longClickListener;
		position = itemPosition;
		label = itemLabel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// position is the row the long press saw in the list as shown, which may be filtered, so
		// the item of that row is removed from dropDownSource.
		longClick.owner.dropDownSource.removeElement(longClick.owner.dropDownAdapter.getItem(position));

		// The cast to Object makes this call remove(Object), which removes the value; without it,
		// remove(int) would remove the element at that position.
		if(longClick.owner.selectedIndexes.contains(position))
		{
			longClick.owner.selectedIndexes.remove((Object)position);
		}
		if(longClick.owner.selectedLabels.contains(label))
		{
			longClick.owner.selectedLabels.removeElement(label);
		}
		// Rebuilds the shown list from the full source, so any search filter is dropped after a
		// delete.
		longClick.owner.setDropDownChoices(longClick.owner.dropDownSource);

		longClick.owner.dropDownAdapter = new DropDownAdapter(longClick.owner.getContext(), R.layout.list_row_dropdown, longClick.owner.dropDownList);
		longClick.listView.setAdapter(longClick.owner.dropDownAdapter);
		longClick.owner.dropDownAdapter.notifyDataSetChanged();
		// Toggles the label: a value added in this dialog and then deleted drops out of the change
		// list, while deleting an existing item records it.
		if(longClick.owner.dropDownVectorChanges.contains(label))
		{
			longClick.owner.dropDownVectorChanges.remove(label);
		}
		else
		{
			longClick.owner.dropDownVectorChanges.addElement(label);
		}

		longClick.owner.setDirty(true);
		// The stored form entry is removed only when filterFlag is false, the same condition under
		// which the add button stores entries.
		if(!longClick.owner.filterFlag)longClick.owner.formField.removeEntry(label);
		longClick.owner.refreshDisplay();
	}//end public void onClick
}
