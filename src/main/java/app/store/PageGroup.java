/*
 * Builds a page either from XML or from the binary form written by writeTo. Its fields are
 * FormField objects, and each field's own parseXml, readFrom and writeTo handle that field.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * One page of a FieldSet's form: its index, its title and its fields (FormField, in screen order).
 * Expected XML: &lt;pa&gt;&lt;i&gt;page index&lt;/i&gt;&lt;n&gt;title&lt;/n&gt;&lt;field&gt;...&lt;/field&gt;...&lt;/pa&gt;
 */
public class PageGroup implements Serializable {
	public int pageIndex = 0;
	public String name = "";
	/** The page's fields (FormField). */
	public Vector formulas = new Vector();
	/** Formula nodes of the parent form that watch this page; built at run time, never stored. */
	public transient Vector<Formula.FormulaNode> pageTags = null;

	/**
	 * Expects the parser on &lt;pa&gt; and leaves it on &lt;/pa&gt;.
	 */
	public void parseXml(XmlPullParser xpp) throws Exception {
		xpp.require(XmlPullParser.START_TAG, null, "pa");
		xpp.nextTag();
		// The loop stops at the first end tag; since every child is read to its end, that is
		// </pa>.
		while (xpp.getEventType() != XmlPullParser.END_TAG) {
			String tag = xpp.getName();
			if (tag.equals("field")) {
				FormField field = new FormField();
				// leaves the parser on the tag after </field>
				field.parseXml(xpp);
				formulas.addElement(field);
				// continue skips the nextTag below, which would otherwise step past the tag that
				// field.parseXml left the parser on.
				continue;
			} else if (tag.equals("i")) {
				pageIndex = Integer.parseInt(xpp.nextText());
			} else if (tag.equals("n")) {
				name = xpp.nextText();
			} else {
				// Any other child tag stops the parse with an exception.
				throw new Exception("Unknown Page Tag Found: " + tag);
			}
			xpp.nextTag();
		}
		xpp.require(XmlPullParser.END_TAG, null, "pa");
	}

	public void readFrom(DataInputStream r) throws IOException {
		pageIndex = r.readInt();
		name = r.readUTF();
		int ct = r.readInt();
		// The count is read before the fields, so the vector is sized once.
		formulas = new Vector(ct);
		for (int i = 0; i < ct; i++) {
			FormField field = new FormField();
			field.readFrom(r);
			formulas.addElement(field);
		}
	}

	public void writeTo(DataOutputStream w) throws IOException {
		w.writeInt(pageIndex);
		// A null name is written as empty, so readFrom always gets a string back; pageTags is
		// never written.
		w.writeUTF(name == null ? "" : name);
		w.writeInt(formulas.size());
		for (int i = 0; i < formulas.size(); i++)
			((FormField) formulas.elementAt(i)).writeTo(w);
	}
}
