package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a row in the list that shows orders in the system.
 */
public class OrderItem {
	
	/**
	 * Shared by all items: whether the order last formatted by getFormattedLocation has them.
	 */
	public static boolean hasLatitude=false;
	public static boolean hasLongitude=false;
	
	/** Identifier matched when deleting orders and setting the sequence. */
	public long remoteId = 0;
	
	/** Order id, matched by <code>OrderStore.findById</code> when asked to. */
	public long orderId = 0;
	
	/** Order number, shown in the display text and used to find duplicates. */
	public String orderNumber = null;
	
	/** Status of an order. */
	public String status = null;
	
	/** Order summary. */
	public String summary = null;
	
	public String location = null;

	/** Id of the order's status, one of the store's levels (tag si) */
	public long statusId = 0;

	/** true means the item can be deleted from the order store */
	public boolean removable = false;

	/** false marks the display text with a leading '*' */
	public boolean synced = false;

	/** the value of the sequence field from the order XML */
	public int sequence=0;

	/** 1 = substitute variables are used and the status token must be replaced */
	private int substituted=0;
	
	/** score is used for numeric sorting */
	public float score=-1;
	
	public float weight=0;

	/** list of user fields used for group selection */
	public Vector tags = new Vector();

	/** the token to be replaced */
	private static String statToken="&stat;";
	

	OrderItem () {
		
	}
	public static Boolean getHasLatitude(){
		return hasLatitude;
	}
	
	public static Boolean getHasLongitude(){
		return hasLongitude;
	}
	
	/**
	 * Do the replacement in the string
	 * @param s string with token
	 * @param token string to be replaced, for example, &stat
	 * @param replace string that replaces the token, for example, safe
	 * @return the string with the first occurrence of the token replaced
	 */
	private String replaceToken(String s, String token, String replace) {
		// "Now &stat;" with "Open" gives "Now Open". When the token is not found, s is returned
		// unchanged.
		int pos=s.indexOf(token);
		
		if (-1 != pos) { //found the token
			StringBuffer sb = new StringBuffer(s);
			
			sb.delete(pos,token.length()+pos);
			sb.insert(pos, replace);
			s=sb.toString();
		}
		
		return s;
	}
	
	/** 
	 * Does the order belong to any of the selected group(s)?
	 */
	public boolean matchesSelection(final int level) {
		// An order with null or empty tags belongs to every group. Otherwise one tag must equal
		// the decimal form of levels[level], and level must be a valid index.
		if (tags!=null && !tags.isEmpty()) {
			for (int i=0;i<tags.size();i++) {
				if (((String)tags.elementAt(i)).equals(String.valueOf(OrderStore.getInstance().levels[level]))) {
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	
	public String getDisplayLocation() {
		String rv=location;
		
		// location is kept with the token in it, so the current status is put back here.
		if (substituted!=0) {			
			rv=replaceToken(location, statToken, status);
		}
		
		return rv;	
	}
	
	/**
	 * Lines "A" and "B" give the vector text "[A\n, B\n]", which becomes " A\n B\n". Only the
	 * separators' commas are dropped; commas inside the text stay.
	 */
	public String getFormattedLocation() {
		
		Vector v = com.sollaren.util.Utils.splitString(getDisplayLocation(), '\n');
			
		int i=0;
		int latIndex=0;
		int lonIndex=0;
		boolean foundLat=false, foundLon=false;
		int size=v.size();
		hasLatitude=hasLongitude=false;
		//check if the element is LAT or LON
		for(i=0;i<size;i++){
			String s=(String)v.get(i);
			if(s.startsWith("LAT:")){
				hasLatitude=foundLat=true;
				latIndex=i;
			}
			if(s.startsWith("LON:")){
				hasLongitude=foundLon=true;
				lonIndex=i;
			}
			v.setElementAt(((String)v.elementAt(i))+"\n",i);
		}
		// the higher index goes first, so the lower one still points at its line
		if(foundLat && foundLon && lonIndex > latIndex){
			v.removeElementAt(lonIndex);//removing longitude
			foundLon=false;
		}
		if(foundLat){
			v.removeElementAt(latIndex);//removing latitude
		}
		if(foundLon){
			v.removeElementAt(lonIndex);//removing longitude
		}
				
		StringBuffer sb = new StringBuffer(v.toString());
		sb.deleteCharAt(0);
		sb.insert(0, " ");
		sb.deleteCharAt(sb.length()-1);
		String s=sb.toString().replace("\n, ","\n ");
		
		return s;
		
	}
	
	/**
	 * Number "A1", status "Open", summary "Fix", sequence 3, not synced, with allowSeq gives "*3
	 * A1 Open Fix". Substituted orders show only the summary with the status filled in. summary
	 * must not be null.
	 */
	public String getDisplayText(boolean allowSeq) {
		StringBuffer sb = null;
		
		if (substituted==0) {
			sb = new StringBuffer(summary);
		} else {
			sb = new StringBuffer(replaceToken(summary, statToken, status));
		}

		if (substituted==0) {
			sb.insert(0, ' ').insert(0, status).insert(0, ' ').insert(0, orderNumber);
		}

		if (allowSeq) {
			sb.insert(0, ' ').insert(0, sequence);
		}

		if (!synced) {
			sb.insert(0, '*');
		}

		return sb.toString();
	}
	
	/**
	 * Reads fields in the order writeTo writes them; removable, score and weight are not stored.
	 * Tags are appended to the existing vector.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		remoteId = in.readLong();
		orderId = in.readLong();
		orderNumber = in.readUTF();
		status = in.readUTF();
		summary = in.readUTF();
		location = in.readUTF();
		statusId = in.readLong();
		synced = in.readBoolean();
		sequence = in.readInt();
		substituted = in.readInt();
		int size=in.readInt();
		
		for(int i=0;i<size;i++) {
			tags.addElement(in.readUTF());		
		}
	}
	
	public void parseXml(final XmlPullParser parser) throws IOException, XmlPullParserException {
		// Tags start as null, so an order without an "sf" element matches every group.
		tags=null;
		parser.require(XmlPullParser.START_TAG, null, "o");
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			final String tag = parser.getName();
			String data = parser.nextText();

			if (tag.equals("v")) {
				// "v" must come before "s" and "l" for the status in them to be turned back into
				// the token.
				substituted=1;
				continue;
			}
			
			if(tag.equals("ri")){
				remoteId=Long.parseLong(data);
			} else if(tag.equals("oi")){
				orderId = Long.parseLong(data);
			} else if (tag.equals("on")) {
				orderNumber = data;
			} else if (tag.equals("st")) {
				status = data;
			} else if (tag.equals("si")) {
				statusId = Long.parseLong(data);
			} else if (tag.equals("sq")) {
				sequence = Integer.parseInt(data);
			} else if (tag.equals("s")) {
				// if substituted, put the token back in place of the status so that it can be substituted later 
				if (substituted!=0) {
					// Only the first occurrence is replaced, and "st" must already have been read.
					data=replaceToken(data, status, statToken);
				}
				summary = data;
			} else if (tag.equals("l")) {
				// if substituted, put the token back in place of the status so that it can be substituted later
				if (substituted!=0) {
					data=replaceToken(data, status, statToken);
				}
				location = data;
			} else if (tag.equals("sf")) {
				tags = com.sollaren.util.Utils.splitString(data, ',');
			}
		}

		parser.require(XmlPullParser.END_TAG, null, "o");
	}
	
	/**
	 * The four strings must be non-null, since writeUTF throws on null. Null tags are written as a
	 * count of 0 and read back as an empty vector.
	 */
	public void writeTo(final DataOutputStream out) throws IOException {
		out.writeLong(remoteId);
		out.writeLong(orderId);
		out.writeUTF(orderNumber);
		out.writeUTF(status);
		out.writeUTF(summary);
		out.writeUTF(location);
		out.writeLong(statusId);
		out.writeBoolean(synced);
		out.writeInt(sequence);
		out.writeInt(substituted);

		if (tags==null) {
			out.writeInt(0);
		} else {
			out.writeInt(tags.size());
			for(int i=0;i<tags.size();i++) {
				out.writeUTF((String)tags.elementAt(i));
			}
		}
	}

}
