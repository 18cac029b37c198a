/*
 * Holds every Formula in one eagerly created singleton, both in insertion order and by index, and
 * persists them through RecordStore with an empty header. parseFormulas turns each formula element
 * of an expressions block into a root Formula tagged with a group id, and saveAll writes all of
 * them back.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollaren.util.Logger;

public final class FormulaStore extends RecordStore {

  public Hashtable <Integer, Formula> formulasById =  new Hashtable<Integer, Formula>();
  public Vector<Formula> formulas = new Vector<Formula>();
  
  /**
   * singleton
   */
  private static FormulaStore instance = new FormulaStore();

  private FormulaStore() {
    super("FormulaStore", "1");
    Logger.debug("Initializing formulas: "+formulas.size());
    loadStore();
  }

  public static FormulaStore getInstance() {
    return instance;
  }

  @Override
  protected void readHeader(DataInputStream dis) {
    // currently nothing
  }

  @Override
  protected void writeHeader(DataOutputStream dos) {
    // currently nothing
  }

  @Override
  protected boolean readRecord(DataInputStream dis) throws IOException {
    // Rebuilds one Formula from the stream and registers it under its saved index.
    Formula formula = new Formula();
    formula.load(dis);
    formulas.addElement(formula);
    formulasById.put(formula.index, formula);
    return true;
  }

  @Override
  protected void writeRecord(int id, DataOutputStream dos) throws IOException {
    // Record ids are 1-based: id 1 writes formulas[0].
    Formula formula = formulas.elementAt(id - 1);
    formula.save(dos);
  }
  
  public void parseFormulas(XmlPullParser parser, long groupId) throws IOException, XmlPullParserException {
    do {
    if (parser.getName().equalsIgnoreCase("formula") && parser.getEventType() == XmlPullParser.START_TAG) {
      Formula f = new Formula();
      // The index equals the current size, a rule shared with Formula.createChild, so a root and
      // its direct children take consecutive indices: a first formula with two constant children
      // gets 0, 1 and 2.
      final int index = FormulaStore.getInstance().formulas.size();
      f.index = index;
      f.groupId = groupId;
      formulasById.put(index, f);
      formulas.addElement(f);
      f.parseXml(parser);
      parser.nextTag();
      if (parser.getName().equals("expressions"))
        break;
    }
    else {
      parser.nextTag();
      if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("expressions"))
        break;
    }
    }
    while (true);
  }
  
  public void saveAll() {
  	saveStore(formulas.size());
  }
}
