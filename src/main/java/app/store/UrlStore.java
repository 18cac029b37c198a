package app.store;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A store implementation intended for the persistence of the svc URL.<br>
 * A singleton instance is used and accessed via getInstance().<br>
 * 
 */
public class UrlStore extends RecordStore {
	/**
	 * Built when the class is first used, and the constructor loads the saved URL right away.
	 */
	private static UrlStore instance = new UrlStore();
	public String url = null;

	private UrlStore() {
		// The version string is written ahead of the header and compared on load.
		super("QwestUrlStore", "1");
		loadStore();
	}

	public static UrlStore getInstance() {
		return instance;
	}

	@Override
	protected void readHeader(DataInputStream dais) throws IOException {
		// The header row holds only the URL. This store has no other records.
		url = dais.readUTF();
	}

	@Override
	protected void writeHeader(DataOutputStream dos) throws IOException {
		dos.writeUTF(url);
	}

	@Override
	protected void writeRecord(int index, DataOutputStream dos) {
	}

	@Override
	protected boolean readRecord(DataInputStream dais) {
		return true;
	}

	/**
	 * @return The current service URL.
	 */
	public String getUrl() {
		// Mock mode overrides any saved URL with the QA resource string.
		if (MockDataHelper.isMockMode()) {
			return MainApp.getAppContext().getString(R.string.qa_url);
		}

		// With nothing stored, the production resource string is the default.
		if (url == null)
			return MainApp.getAppContext().getString(R.string.qwest_url);
		else
			return url;
	}

	/**
	 * @return Whether the current URL is set to the QA instance.
	 */
	public boolean isQaUrl() {
		String qaURL = MainApp.getAppContext().getString(R.string.qa_url);
		// The comparison ignores case. In mock mode this is always true, because getUrl() returns
		// the QA string.
		return getUrl().equalsIgnoreCase(qaURL);
	}

	/**
	 * Sets the URl to the QA instance.
	 */
	public void setQaUrl() {
		Logger.debug("Setting QA URL");
		setUrl(MainApp.getAppContext().getString(R.string.qa_url));
	}

	/**
	 * Sets the URl to the production instance.
	 */
	public void setProductionUrl() {
		Logger.debug("Setting Acme URL");
		setUrl(MainApp.getAppContext().getString(R.string.qwest_url));
	}

	/**
	 * Sets the Url based on input string
	 * 
	 */
	public void setUrl(String newUrl) {
		Logger.debug(String.format("URL:%s", newUrl));
		this.url = newUrl;
		// The URL is persisted as the header row before app data is reset.
		saveStore(0);
		MainApp.resetData();
	}

}
