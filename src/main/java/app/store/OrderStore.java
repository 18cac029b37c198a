/*
 * Holds the order list in a record store: the header carries the status keys, levels, values and
 * removable mask, and each record is one OrderItem, loaded at construction and written by
 * saveStore. parseOrders applies server changes from an ord element (deletions by remote id,
 * sequence updates and added orders). When the list changed, it re-sorts the list through isBefore
 * and saves it. getAt, findById and findByNumber each overwrite selected, so a later lookup
 * replaces an earlier selection. dirty marks unsaved changes and is what saveIfDirty checks before
 * writing.
 */
package app.store;

import com.sollaren.util.ElementOrder;
import com.sollaren.util.Logger;
import com.sollaren.util.SortableVector;
import com.sollaren.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements storage and retrieval for the list of orders.
 * 
 * <p>The store uses an instance of `OrderItem` (row) to get/set
 * the values for an order. This is kept on storage between sessions.</p>
 * 
 * <p>Supported operations:</p>
 * 
 * <ul><li>add/update/delete</li>
 * <li>parse XML of latest changes</li>
 * <li>set and get the sort order</li>
 * </ul>
 */
public class OrderStore extends RecordStore implements ElementOrder {

	/**
	 * Created eagerly, so the store is loaded from storage when the class is first used.
	 */
	private static OrderStore theOrderStore = new OrderStore();

	/**
	 * isBefore reads this flag and descending to choose the sort key and direction.
	 */
	private boolean numericSort; // if true, do numeric sorting by score
	private boolean descending;

	/**
	 * Set by each change to items or to the sort order and checked by saveIfDirty and parseOrders.
	 */
	public boolean dirty = false;
	public SortableVector items = null;

	public OrderItem selected = null;

	/** keys are valid status strings, matched by index against values */
	public Vector<String> keys = null;

	/** values, one for each key */
	public long values[] = null;

	/** levels, compared with the tags of an order */
	public long levels[] = null;

	/** bit i set: orders at the status of level i may be removed (setup tag opm); stored with the values and levels */
	public long removableMask = 0;

	/** Range bounds, both vectors run in parallel */
	public Vector minValues = null;
	/**
	 * minValues and maxValues at index i are the bounds for keys at index i, kept as strings from
	 * setRanges and parsed only in isWithinRange.
	 */
	public Vector maxValues = null;

    /**
     * The containers are created before loadStore because readHeader appends to keys and
     * readRecord appends to items.
     */
    private OrderStore() {
		super("Orders", "1");

		items = new SortableVector(this);
		keys = new Vector<String>();
		minValues = new Vector();
		maxValues = new Vector();

		loadStore();
	}

    /**
     * Each child is an o element parsed into a new OrderItem. An order with the same number is
     * removed first, which saves the store at once, so a re-sent order replaces the old one and
     * sits at the end of items until parseOrders sorts.
     */
    private void parseAddOrders(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			OrderItem order = new OrderItem();

			order.parseXml(parser);

            Logger.debug("Add Ord#:" + order.orderNumber);

            // Remove order with same number if it exists
            OrderItem existingOrder = findByNumber(order.orderNumber);
            removeOrder(existingOrder);

			items.addElement(order);
			dirty = true;
		}
		parser.require(XmlPullParser.END_TAG, null, "a");
    }

    /**
     * Text is a comma list of remote ids; ids that match no order are skipped.
     */
    private void parseDeletes(XmlPullParser parser) throws IOException, XmlPullParserException {
		Vector v = Utils.splitString(parser.nextText(), ',');
		int counter = v.size();

		for (int i=0;i < counter;i++) {
            OrderItem order = findById(Long.parseLong((String)v.elementAt(i)), false);

            if (order != null) {
                Logger.debug("Delete Ord#:" + order.orderNumber);

                items.removeElement(order);
                dirty = true;
			}
        }
    }
	
	public static OrderStore getInstance() {
	    return theOrderStore;
	}

    /**
     * Text is a comma list of remoteId=sequence pairs, split at the first '='; for example
     * 12=3,15=1 sets order 12 to sequence 3 and order 15 to 1.
     */
    private void parseSequences(XmlPullParser parser) throws IOException, XmlPullParserException {
		Vector v = Utils.splitString(parser.nextText(), ',');
		int counter = v.size();

		for(int i=0;i<counter;i++) {
            String odTok = (String)v.elementAt(i);

			int pos = odTok.indexOf('=');

			String n = odTok.substring(0, pos);
			String s = odTok.substring(pos + 1);

            if (n != null && s != null) {
                OrderItem order = findById(Long.parseLong(n), false);

                if (order != null) {
                    int no = Integer.parseInt(s);
                    Logger.debug("Seq Ord#:" + order.orderNumber + ' ' + order.sequence + "->" + no);
                    order.sequence = no;
                    dirty = true;
                }
            }
		}
    }
	
	/**
	 * Reads in the order writeHeader writes: key count and keys, level count and levels, value
	 * count and values, then the mask.
	 */
	@Override
	protected void readHeader(DataInputStream in) throws IOException {
		int counter=in.readInt();
		for (int i=0;i<counter;i++) {
			keys.addElement(in.readUTF());
		}
		
		counter=in.readInt();
		levels = new long[counter];
		for (int i=0;i<counter;i++) {
			levels[i]=in.readLong();
		}

		counter=in.readInt();
		values = new long[counter];
		for (int i=0;i<counter;i++) {
			values[i]=in.readLong();
		}

		removableMask = in.readLong();
	}
	
	@Override
	protected boolean readRecord(DataInputStream in) throws IOException {
		OrderItem order = new OrderItem();
		
		order.readFrom(in);
		items.addElement(order);

		return true;
	}
	
	/**
	 * Null keys, levels or values are written as a zero count, which readHeader reads back as
	 * empty.
	 */
	@Override
	protected void writeHeader(DataOutputStream out) throws IOException {
		if (keys==null) {
			out.writeInt(0);
		} else {
			out.writeInt(keys.size());
			for (int i=0;i<keys.size();i++) {
				out.writeUTF(keys.elementAt(i));
			}
		}

		if (levels!=null) {
			out.writeInt(levels.length);
			for (int i=0;i<levels.length;i++) {
				out.writeLong(levels[i]);
			}
		} else {
			out.writeInt(0);
		}

		if (values!=null) {
			out.writeInt(values.length);
			for (int i=0;i<values.length;i++) {
				out.writeLong(values[i]);
			}
		} else {
			out.writeInt(0);
		}
		out.writeLong(removableMask);
	}


	@Override
	protected void writeRecord(int index, DataOutputStream out) throws IOException {
		// index counts from 1, so record 1 is items[0].
		OrderItem order = (OrderItem)items.elementAt(index - 1);
		order.writeTo(out);
	}

    /**
     * Takes the last index of each status in keys, or 0 when it is missing, and fails only when
     * the end status's minimum is below the start status's maximum. With keys A,B and ranges
     * 0,10;20,30, A to B compares 20 with 10 and passes, while B to A compares 0 with 30 and
     * fails. Without ranges every pair passes.
     */
    public boolean isWithinRange(String startVal, String endVal) {
		boolean rv = true;
		int startIndex = 0;
		int endIndex = 0;

		if (!minValues.isEmpty() && !maxValues.isEmpty()) {
			for (int i = 0; i < keys.size(); i++) {
				if(startVal.equals(keys.elementAt(i))) {
					startIndex = i;
				}
				if(endVal.equals(keys.elementAt(i))) {
					endIndex = i;
				}
			}

			int min = Integer.parseInt((String)minValues.elementAt(endIndex));
			int max = Integer.parseInt((String)maxValues.elementAt(startIndex));
			
			if (min < max) {
				rv = false;
			}
		}

		return rv;
	}

    /**
     * Clears the selection and the list, then saves at once.
     */
    public void clearAll() {
        Logger.debug("OS:Delete all");
        selected = null;
        items.removeAllElements();
        dirty = true;

        saveIfDirty();
    }

	
	/**
	 * Ascending puts the lower sequence, or score under numeric sorting, first; equal values give
	 * false in both directions.
	 */
	@Override
	public boolean isBefore(Object ele1, Object ele2) {
		OrderItem i1 = (OrderItem)ele1;
		OrderItem i2 = (OrderItem)ele2;
		boolean rv=true;

		if (!numericSort) {
			if (descending) {
				rv=i1.sequence>i2.sequence;
			} else {
				rv=i1.sequence<i2.sequence;
			}
		} else {
			if (descending) {
				rv=i1.score>i2.score;
			} else {
				rv=i1.score<i2.score;
			}
		}

		return rv;
	}	

    /**
     * A null order is ignored; otherwise the removal is saved immediately.
     */
    public void removeOrder(OrderItem order) {
        if (order != null) {
            if (selected == order) {
                selected = null;
            }

            Logger.debug("Delete Ord#:" + order.orderNumber);
        
            items.removeElement(order);
            dirty = true;

            saveIfDirty();
        }
    }

	/**
	 * Only a selected order flagged removable is deleted.
	 */
	public boolean deleteSelected() {
		boolean rv = false;

        OrderItem order = selected;
		if ((order!=null) && (order.removable)) {
            removeOrder(order);

			rv = true;
		}

		return rv;
	}

	public OrderItem getSelected() {
		return selected;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * An index outside the list leaves selected null and returns null.
	 */
	public OrderItem getAt(int index) {
		selected = null;

		if ((index < 0) || (index >= items.size())) {
			selected = null;
		} else {
			selected = (OrderItem)items.elementAt(index);
		}
		return selected;
	}

    /**
     * orderId true matches OrderItem.orderId, false matches remoteId; the first match becomes
     * selected, and no match leaves it null.
     */
    public OrderItem findById(long id, boolean orderId) {
	    selected = null;

		// XXX: linear search!!!
	    int size = items.size();
	    for(int i = 0; i < size; i++) {
			OrderItem item = (OrderItem)items.elementAt(i);

            if(orderId ? item.orderId == id : item.remoteId == id) {
				selected = item;
				break;
			}
		}

        return selected;
    }

    /**
     * Exact match on orderNumber; a null number returns null without searching.
     */
    public OrderItem findByNumber(String number) {
	    selected = null;

		// XXX: linear search!!!

        if(number != null) {
            int size = items.size();
            for(int i = 0; i < size; i++) {
			    OrderItem item = (OrderItem)items.elementAt(i);

                if(item.orderNumber.compareTo(number) == 0) {
				    selected = item;
				    break;
			    }
		    }
        }

        return selected;
    }

    /**
     * Builds remoteId=sequence pairs in list order, for example 7=2,9=1, with the trailing comma
     * cut; an empty list gives an empty string. Going through getAt leaves the last order
     * selected.
     */
    public String serializeSequences() {
        StringBuffer sb = new StringBuffer();

        for (int i=0;i<getCount();i++) {
            OrderItem m = getAt(i);

            sb.append(m.remoteId);
			sb.append('=');
            sb.append(m.sequence);
			sb.append(',');
        }
		int len = sb.length();
		if (len>0) {
			sb.setLength(len-1);
		}

        return sb.toString();
    }

	public long getSelectedValue() {
		return getValueFor(selected);
	}

	/**
	 * Finds the order's status in keys and returns the value at the same index; a status not in
	 * keys, or an index past values, gives 0.
	 */
	public long getValueFor(OrderItem order) {
		long rv=0;
		int ind;

		if (order!=null) {
			ind=keys.indexOf(order.status);
			if (-1!=ind) {
				try {
					rv=values[ind];
				} catch(Exception e) {}
			}
		}
		return rv;
	}

	/**
	 * Same lookup with an explicit key; the order is only checked for null.
	 */
	public long getValueByKey(OrderItem order, String key) {
		long rv=0;
		int ind;

		if (order!=null) {
			ind=keys.indexOf(key);
			if (-1!=ind) {
				try {
					rv=values[ind];
				} catch(Exception e) {}
			}
		}
		return rv;
	}

	/**
	 * Indexes outside levels give 0.
	 */
	public long getLevel(int ind) {
		if ((ind<0) || (ind>=levels.length)) {
			return 0;
		} else {
			return levels[ind];
		}
	}

	/** Parses orders */
	public boolean parseOrders(XmlPullParser parser) throws IOException, XmlPullParserException {
		boolean rv=false;
		Logger.debug("OS:Parsing orders");

		// Children of ord are d (deletes), u (sequence updates) or a (added orders); the result is
		// true when at least one child was present, even if nothing changed.
		parser.require(XmlPullParser.START_TAG, null, "ord");

		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String tag = parser.getName();

            if (tag.equals("d")) {
                parseDeletes(parser);
            }
            else if (tag.equals("u")) {
                parseSequences(parser);
            }
            else if (tag.equals("a")) {
                parseAddOrders(parser);
            }

            rv = true;
        }

		parser.require(XmlPullParser.END_TAG, null, "ord");

		// Only a changed list is re-sorted and saved; selected is cleared first.
		if (dirty) {
			selected=null;
			items.sortElements();
			saveStore(items.size());
		}

		Logger.debug("OS:Done");
		return rv;
	}

	/**
	 * Synchronized on the store instance; writes only when dirty.
	 */
	public synchronized void saveIfDirty() {
		if (dirty) {
			Logger.debug("***** SAVE ORDER STORE START *****");

			super.saveStore(items.size());

			Logger.debug("***** SAVE ORDER STORE END *****");
		}
	}

	/**
	 * Takes ';'-separated longs, so 10;20 gives levels {10, 20}; an empty string gives an empty
	 * array.
	 */
	public void setLevels(String val) {
		if(val.length() > 0) {
			Vector v = Utils.splitString(val, ';');

            levels = new long[v.size()];

            int counter = v.size();
    		for(int i=0;i<counter;i++) {
                levels[i] = Long.parseLong((String)v.elementAt(i));
            }
        } else {
            levels = new long[0];
        }
	}

	/**
	 * Each ';' entry is a min,max pair, as in 0,10;20,30; earlier ranges are dropped first.
	 */
	public void setRanges(String val) {
		minValues.removeAllElements();
		maxValues.removeAllElements();

		if(val.length() > 0) {
			Vector v = Utils.splitString(val, ';');

			int length = v.size();
			for(int i=0;i<length;i++) {				
				Vector v1 = Utils.splitString(((String)v.elementAt(i)).trim(), ',');
				minValues.addElement(v1.elementAt(0));
				maxValues.addElement(v1.elementAt(1));
			}
		}
	}

	/**
	 * Keys are trimmed so spaces around ';' don't stop keys.indexOf from matching a status.
	 */
	public void setKeys(String val) {
		Logger.debug("OS: Setting OSS");
		keys.removeAllElements();

		if(val.length() > 0) {
			Vector v = Utils.splitString(val, ';');

			int length = v.size();
			for(int i=0;i<length;i++) {				
				keys.addElement(((String)v.elementAt(i)).trim());
			}
        }
        
        Logger.debug("OS: OSS Set");
	}

	/**
	 * Values pair with keys by index, in the same ';'-separated form as levels.
	 */
	public void setValues(String val) {
		if(val.length() > 0) {
			Vector v = Utils.splitString(val, ';');

			values = new long[v.size()];

            int counter = v.size();
    		for(int i=0;i < counter;i++) {
                values[i] = Long.parseLong((String)v.elementAt(i));
            }
		} else {
			values = new long[0];
		}
        }

	/**
	 * The list is re-sorted at once, but only sequence sorting saves the new order; score is not
	 * part of a stored record.
	 */
	public void setSortOrder(boolean desc, boolean nsort) {
		descending = desc;
		numericSort = nsort;
		items.sortElements();

		if (!numericSort) {
			dirty = true;
			saveIfDirty();
		}
	}	
}
