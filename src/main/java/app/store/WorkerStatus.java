/*
 * Describes one worker status, made of its id, name, task set id, repeat interval in minutes and
 * color, and moves it between the binary store format and an XML element. read and write use the
 * same field order, and read also marks the store as having statuses. parseXml expects the parser
 * to sit on an opening s tag and fills the fields from its child elements.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollaren.util.Logger;

public class WorkerStatus {
    public long recordId = 0;
    public String name = "";
    public long taskSetId = 0;
    public int repeatTimer = 0;		// Number of minutes between auto reports.
    public int color = 0;
    
    public void read(DataInputStream dis) throws IOException{
    	recordId = dis.readLong();
    	name  = dis.readUTF();
    	taskSetId = dis.readLong();
    	repeatTimer = dis.readInt();
    	color = dis.readInt();
    	// Set for every record read, so loading any stored status turns the store's flag on.
    	WorkerStatusStore.hasStatuses = true;
    }
    
    public void parseXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
    	String tag = "";
    	String val = "";

        xpp.require(XmlPullParser.START_TAG, null, "s");
        // Each child is read as a name and its text; nextText also consumes the child's end tag,
        // so unknown tags are only logged and skipped.
        while (xpp.nextTag() != XmlPullParser.END_TAG) {
        	tag = xpp.getName();
        	val = xpp.nextText();
        	Logger.log("<" + tag + ">" + val);
            if (tag.equals("rid")) {
            	// Unlike the other numeric fields, a bad rid value is not caught, so its
            	// NumberFormatException leaves parseXml.
            	recordId = Long.parseLong(val);
            }else if (tag.equals("n")) {
            	name = val;
            }else if (tag.equals("tid")) {
            	try{
                	taskSetId = Long.parseLong(val);            		
            	} catch (Exception e){
            		Logger.log("FSR:Invalid taskSetID");
            		taskSetId = 0;
            	}
            }else if (tag.equals("rt")) {
            	try{
            		repeatTimer = Integer.parseInt(val);            		
            	} catch (Exception e){
            		Logger.log("FSR:Invalid repeatTimer");
            		repeatTimer = 0;
            	}
            }else if (tag.equals("co")) {
            	try{
            		color = Integer.parseInt(val);            		
            	} catch (Exception e){
            		Logger.log("FSR:Invalid color");
            		color = 0;
            	}
            }else{
            	Logger.log("FSR:Not found " + tag + '=' + val);
            }
        }
        xpp.require(XmlPullParser.END_TAG, null, "s");    	
    }

	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(recordId);
		dos.writeUTF(name);
    	dos.writeLong(taskSetId);
    	dos.writeInt(repeatTimer);
    	dos.writeInt(color);
    }
}
