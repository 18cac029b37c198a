/*
 * Describes calculated fields as expression trees in two forms. Formula is the persistent form,
 * parsed from XML and kept in FormulaStore, with its children linked by index. FormulaNode is the
 * in-memory tree that computes values and writes the result into a CompositeField. Parsing appends
 * each new Formula to FormulaStore.formulas and formulasById under an index equal to its position.
 * Among nodes, a leaf changes through setValue or aggregateChildren, recalculate marks the path up
 * to the root dirty, and the root evaluates and updates its view.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollaren.ui.component.CompositeField;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

public final class Formula implements Serializable  {

	/**
	 * Position of this formula in FormulaStore.formulas and its key in formulasById; -1 until
	 * assigned.
	 */
	public int index = -1;
  /**
   * Key range of a root formula, filled from its first key element; a keyMin below zero means it
   * is not yet set.
   */
  public long keyMin = -1, keyMax = -1;
  public long groupId = -99L;
  
  /**
   * Key range of a child created from a key element, split from text such as 10|20.
   */
  public long childKeyMin = -1, childKeyMax = -1;
  // 0 = plus, 1 = minus, 2 = divide, 3 = multiply, 4 = avg, 5 = max, 6 = min, 7 = count, 8 = sum
  public int op = 0;
  /**
   * Value of a child created from a constant element.
   */
  public double constantValue; 
  public int leftIndex = -1, rightIndex = -1;
  /**
   * -1 for a root formula; parseXml uses this to tell a nested expression from the root.
   */
  public int parentIndex = -1;

  /**
   * Appends a new child at the end of the store, so its index is the current store size. The child
   * is recorded in leftIndex if that is still free, otherwise in rightIndex.
   */
  private Formula createChild() {
    Formula f = new Formula();
    f.index = FormulaStore.getInstance().formulas.size();
    if (leftIndex == -1)
      leftIndex = f.index;
    else if (rightIndex == -1)
      rightIndex = f.index;
    FormulaStore.getInstance().formulasById.put(f.index, f);
    FormulaStore.getInstance().formulas.addElement(f);
    f.parentIndex = index;
    return f;
  }
  
  /**
   * Reads the fixed 68-byte layout written by save: four ints, four longs, an int, a double and a
   * long. The order must match save exactly, including childKeyMax before childKeyMin.
   */
  public void load(DataInputStream dis) throws IOException {
    index = dis.readInt();
    parentIndex = dis.readInt();
    
    leftIndex = dis.readInt();
    rightIndex = dis.readInt();
    
    keyMin = dis.readLong();
    keyMax = dis.readLong();
    childKeyMax = dis.readLong();
    childKeyMin = dis.readLong();
    
    op = dis.readInt();
    constantValue = dis.readDouble();
    groupId  = dis.readLong();
  }

  /**
   * Consumes sibling elements until the enclosing element ends, filling this formula and creating
   * children as it goes. A nested call returns at the closing exp of its own expression; the root
   * call returns only when nextTag lands on the closing formula tag.
   */
  public void parseXml(XmlPullParser parser) throws IOException, XmlPullParserException {

    do {
      String nodeName = parser.getName();

      // not only exp ends, but also the node (e.g. key) ends
      if (parentIndex >= 0 && nodeName.equalsIgnoreCase("exp") && parser.getEventType() == XmlPullParser.END_TAG)
          return;

      int eventType = parser.getEventType();
      while (eventType == XmlPullParser.END_TAG) {
        parser.nextTag();
        eventType = parser.getEventType();
      }

      if (nodeName.equalsIgnoreCase("exp") || nodeName.equalsIgnoreCase("key") || nodeName.equalsIgnoreCase("constant")) {
        if (nodeName.equalsIgnoreCase("key")) {
        	// Key text holds min and max separated by '|'. Text without a '|' makes elementAt(1)
        	// throw, and a non-numeric part makes parseLong throw.
        	Vector<String> keyMinMax = Utils.splitString(parser.nextText(), '|');
        	
          // The first key of a root formula sets the root's own range; any later key, and every
          // key inside a nested expression, becomes a new child leaf.
          if (keyMin < 0 && parentIndex < 0) {
            keyMin = Long.parseLong(keyMinMax.elementAt(0));
            keyMax = Long.parseLong(keyMinMax.elementAt(1));
          }
          else {
            Formula child = createChild();
            child.childKeyMin = Long.parseLong(keyMinMax.elementAt(0));
            child.childKeyMax = Long.parseLong(keyMinMax.elementAt(1));
          }
        }
        else if (nodeName.equalsIgnoreCase("constant")) {
          Formula child = createChild();
          child.constantValue = Double.parseDouble(parser.nextText());
        }
        else if (nodeName.equalsIgnoreCase("exp")) {
          // An exp element gets its own child, and parsing descends into it from its first inner
          // tag.
          Formula child = createChild();
          parser.nextTag();
          child.parseXml(parser);
        }
      }
      else if (nodeName.equals("op")) {
        final String opText = parser.nextText();
        switch (opText.charAt(0)) {
        case '+':
          op = 0;
          break;
        case '-':
          op = 1;
          break;
        case '/':
          op = 2;
          break;
        case '*':
          op = 3;
          break;
        case 'M':
          switch (opText.charAt(1)) {
          case 'A':
            op = 5; // max
            break;
          case 'I':
            op = 6; // min
            break;
          default:
            op = 0;
            break;
          }
          break;
        case 'S':
          op = 8; // sum
          break;
        case 'A':
          op = 4; // avg
          break;
        case 'C':
          op = 7; // count
          break;
        default:
          op = 0;
          break;
        }
      }
      int eventType2 = parser.nextTag();
      if (eventType2 == XmlPullParser.END_TAG && parser.getName().equals("formula")) 
    	  return;
    }
    while (true);
  }

  /**
   * Writes the layout that load reads back, so any change of order here needs the same change in
   * load.
   */
  public void save(DataOutputStream dos) throws IOException {
    dos.writeInt(index);
    dos.writeInt(parentIndex);
    
    dos.writeInt(leftIndex);
    dos.writeInt(rightIndex);
    
    dos.writeLong(keyMin);
    dos.writeLong(keyMax);
    dos.writeLong(childKeyMax);
    dos.writeLong(childKeyMin);
    
    dos.writeInt(op);
    dos.writeDouble(constantValue);
    dos.writeLong(groupId);
  }

  /**
   * A node of the in-memory tree: leaves hold input values, inner nodes combine their children
   * with operator, and the root owns the view that shows the result.
   */
  public static class FormulaNode {
  	
  	public int index;
  	
  	/**
  	 * column of the child records' values used for aggregation
  	 */
  	public int column = -1;
  	
  	/**
  	 * Only watched children count toward their parent's result; an unwatched child counts as 0.
  	 */
  	public boolean watched = false;
  	/**
  	 * Set along the path from a changed leaf to the root, so evaluate recomputes that path and
  	 * returns cached values everywhere else.
  	 */
  	public boolean dirty = false;
  	
    public double value;
    private FormulaNode left, right, parent;
    
    public int operator;
    
    /**
     * Must be set on the root, since recalculate writes the result there.
     */
    public transient CompositeField view;

    public FormulaNode (double value_) {
      value = value_;
    }

    /**
     * calculate this value
     */
    double evaluate() {
      // Clearing dirty first means a clean node just returns its cached value. A node with only a
      // left child copies that child's value, and operators 0 to 3 combine left and right; any
      // other operator is logged and leaves the value unchanged. Division by zero yields Infinity
      // or NaN through double arithmetic rather than an exception, while any thrown exception sets
      // NaN.
      if (dirty) {
      	dirty = false;
      	
        if (left == null && right == null)
          return value;
        
        try {
	        if (right == null) {
	          value = left.watched ? left.evaluate() : 0d;
	          return value;
	        }
	        
	        final double l = left.watched ? left.evaluate() : 0d;
	        final double r = right.watched ? right.evaluate() : 0d;
	
	        switch (operator) {
	        case 3: // multiply
	          value = l * r;
	          break;
	        case 2: // divide
	          value = l / r;
	          break;
	        case 0: // plus
	          value = l + r;
	          break;
	        case 1: // minus
	          value = l - r;
	          break;
	        default:
	          Logger.debug("Unknown op");
	          break;
	        }
        } catch (Exception ex) {
        	// mark in case something goes wrong..
        	value = Double.NaN;
        }
      }
      return value;
    }
    
    public FormulaNode getParent() {
    	return parent;
    }

    public void setLeft(FormulaNode fn) {
      if (fn == null)
        return;
      left = fn;
      left.setParent(this);
    }
    
    public void setParent(FormulaNode fn) {
      parent = fn;
    }

    public void setRight(FormulaNode fn) {
      if (fn == null)
        return;
      right = fn;
      right.setParent(this);
    }
    
    /**
     * Marks this node dirty and climbs to the root, which evaluates the tree once and pushes the
     * result to its view.
     */
    public void recalculate() {
    	dirty = true;
      if (parent != null) {
        Logger.debug("Parent value updated, init recalculate: "+watched);
        parent.recalculate();
      }
      else {
    		evaluate();

    		final FieldTag myTag = (FieldTag)view.getTag();
        // NaN or Infinity clears the field. Otherwise the field changes only when
        // the row is a masked field.
        if (Double.isNaN(value) || String.valueOf(value).endsWith("Infinity")) {
          Logger.debug("Calculation Error");
          view.setDecimalValue(null);
        }
        else {
        	if (myTag.isMaskedField) {
        		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        		// 0.1000000000000000055511151231257827021181583404541015625.
        		final BigDecimal bigDecimal = new BigDecimal(value);
        		view.setDecimalValue(bigDecimal);
        	}
        }
      }
    }
    
    /**
     * assumes that this node is a leaf with a parent!
     * @param value_ new value
     */
    public void setValue(final String value_) {
      Logger.debug("Expression called with: "+value_);
      
      // A non-numeric string sets NaN and recalculates even when this leaf is unwatched. An
      // unchanged number returns early; since NaN never equals itself, a valid number entered
      // after an error always passes this check.
      double dbl = 0d;
      try {
      	dbl = Double.parseDouble(value_);
      }
      catch (NumberFormatException ex) {
      	value = Double.NaN;
      	parent.recalculate();
      	return;
      }
      if (dbl == value)
      	return;
      
      value = dbl;
      if (watched)
      	parent.recalculate();
    }
    
    /**
     * assumes that this node is a leaf!
     * @param children_ vector of TaskRecords
     */
    public void aggregateChildren(final Vector children_) {
      Logger.debug("Expression called with <child>: "+children_);
      // Reads the first entry of each child's cell at column, walking the children from last to
      // first; a missing cell counts as 0 and an unparsable one is skipped. For children 2, x and
      // 4 the kept values are 4 and 2, so avg gives 3, sum 6, max 4, min 2 and count 3, because
      // count uses every child.
      double newValue = 0d;
      final Vector values = new Vector();
      
      if (column == -1) {
        Logger.debug("Invalid Calculation call");
        return;
      }
      
      for (int i = children_.size() - 1; i >= 0; i--) {
        final TaskRecord record = (TaskRecord) children_.elementAt(i);
        Logger.debug("Checking: "+column+" out of "+record.values.size());
        Object cell = record.values.elementAt(column);
        if (cell == null) {
        	cell = new Vector();
        	((Vector)cell).addElement(0);
        }
        Double dValue = null;

        Object value = ((Vector)cell).elementAt(0);
        if (value != null) {
        	try {
        		dValue = new Double(Double.parseDouble(value.toString()));
        	}
        	catch (Exception ex) {
        		Logger.debug("invalid expression value in child");
        	}
        	if (dValue != null)
        		values.addElement(dValue);
        }
      }
      
      Logger.debug("Values to be calculated: "+values.size());
      
      switch (operator) {
      case 4:
        Logger.debug("Calculating Avg");
        for (int i = 0; i < values.size(); i++)
          newValue += ((Double)values.elementAt(i)).doubleValue();
        // With no values this is 0 divided by 0, so avg yields NaN.
        newValue /= (double)values.size();
        break;
      case 5:
        Logger.debug("Calculating Max");
        // Max and min of no values stay 0.
        if (values.size() > 0) {
          newValue = ((Double)values.elementAt(0)).doubleValue();
          for (int i = 1; i < values.size(); i++)
          {
            newValue = Math.max(newValue, ((Double)values.elementAt(i)).doubleValue());
          }
        }
        break;
      case 6:
        Logger.debug("Calculating Min");
        if (values.size() > 0) {
          newValue = ((Double)values.elementAt(0)).doubleValue();
          for (int i = 1; i < values.size(); i++)
            newValue = Math.min(newValue, ((Double)values.elementAt(i)).doubleValue());
        }
        break;
      case 7:
        Logger.debug("Calculating Count");
        newValue = children_.size();
        break;
      case 8:
        Logger.debug("Calculating Sum");
        for (int i = 0; i < values.size(); i++)
          newValue += ((Double)values.elementAt(i)).doubleValue();
        break;
      }
      Logger.debug("New value: "+newValue);
      // The parent is recalculated whether or not this leaf is watched.
      value = newValue;
      parent.recalculate();
    }
  }
}
