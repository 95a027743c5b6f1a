/*
 * Builds a message from a device record by copying its id, type, external id, name, time zone and
 * every extra entry into text values under "Terminal." names; the record itself is kept for later
 * lookup.
 */
package zeyt.mw;

import java.util.Iterator;
import java.util.Map;

public class MessageDeviceInfo extends Message {
	MWDeviceInfo devInfo;

	public MessageDeviceInfo(HandPunchMW hpMW, String type, MWDeviceInfo _devInfo) {
		super(hpMW, type);

		devInfo = _devInfo;

		addValue("Terminal.Id", devInfo.getId() + "");
		addValue("Terminal.Type", devInfo.getType() + "");
		addValue("Terminal.ExternalId", devInfo.getExternalId());
		addValue("Terminal.Name", devInfo.getName());
		addValue("Terminal.TZ", devInfo.getTimeZone());

		Map<String, String> m = devInfo.getValues();
		Iterator<String> itr = m.keySet().iterator();

		while (itr.hasNext()) {
			String key = itr.next();
			String val = m.get(key);

			// An extra entry "Model" is stored as "Terminal.ExtraInfo.Model".
			addValue("Terminal.ExtraInfo." + key, val);
		}
	}

	/**
	 * @return the devInfo
	 */
	public MWDeviceInfo getDeviceInfo() {
		return devInfo;
	}

	@Override
	public String toString() {
		return "DeviceInfo: " + devInfo.getName();
	}
}
