/*
 * Keeps all Group objects in one eagerly created singleton, loaded at construction and persisted
 * through RecordStore with a version int as header. toString turns the current selection into one
 * string of item ids.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.sollaren.util.ElementOrder;
import com.sollaren.util.Logger;
import com.sollaren.util.SortableVector;

public class GroupStore extends RecordStore implements ElementOrder {

  /**
   * singleton
   */
  private static GroupStore instance = new GroupStore();
  
  public SortableVector groups = null;
  public int version = 1;

  private GroupStore() {
    super("GroupStore", "1");
    groups = new SortableVector(this);
    loadStore();
  }

  public static GroupStore getInstance() {
    return instance;
  }

  @Override
  protected void readHeader(DataInputStream dis) throws IOException {
    version = dis.readInt();
  }

  @Override
  protected boolean readRecord(DataInputStream dis) throws IOException {
    Group item = new Group(null);
    item.load(dis);
    groups.addElement(item);
    return true;
  }

  @Override
  protected void writeHeader(DataOutputStream dos) throws IOException {
    dos.writeInt(version);
  }

  @Override
  protected void writeRecord(int id, DataOutputStream dos) throws IOException {
    Group item = (Group) groups.elementAt(id - 1);
    item.save(dos);
  }
  
  /**
   * Clears only memory unless commit_ is true, in which case the now empty store is saved.
   */
  public void deleteAll(boolean commit_) {
  	Logger.debug("Delete All Groups");
  	groups.removeAllElements();
  	if (commit_)
  		saveCount();
  }
  
  public void saveCount() {
    super.saveStore(groups.size());
  }
  
  /* (non-Javadoc)
   * @see com.sollaren.util.ElementOrder#isBefore(java.lang.Object, java.lang.Object)
   */
  @Override
  public boolean isBefore(Object o1, Object o2) {
    // Compares with String.compareTo, which is case-sensitive, so Zeta comes before alpha; a null
    // name throws.
    return ((Group)o1).name.compareTo(((Group)o2).name) < 0;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
  	// Collects the ids of selected groups, drops repeats while keeping the first occurrence, and
  	// joins them with U+00A0. Selected groups [3, 5] and [5, 7] give 3, 5 and 7 separated by hard
  	// spaces; no ids give an empty string.
  	Vector keeper = new Vector();
  	for (int i = 0, count = groups.size(); i < count; i++) {
  		Group group = (Group)groups.elementAt(i);
  		if (group.selected)
  			for (int j = 0, count2 = group.items.size(); j < count2; j++) {
  				keeper.addElement(group.items.elementAt(j));
  			}
  	}
  	// eliminate duplicates
  	for (int i = keeper.size() - 1; i >= 0; i--) {
  		// indexOf finds the earliest equal Integer, so any later copy is removed; scanning
  		// backward keeps the remaining lower indices valid.
  		if (keeper.indexOf(keeper.elementAt(i)) != i)
  			keeper.removeElementAt(i);
  	}
  	if (keeper.size() > 0) {
  		final StringBuffer sb = new StringBuffer();
  		for (int i = 0, count = keeper.size(); i < count; i++)
  			sb.append(keeper.elementAt(i)).append('\u00A0'); // hard-spaces as separator
  		if (sb.length() > 0)
  			sb.deleteCharAt(sb.length() - 1);
  		return sb.toString();
  	}
  	return "";
  }
}
