/*
 * Wraps a pay category for a selectable list, showing its name or a not-selected label for null,
 * and comparing items by category id.
 */
package zeyt.mw;

import zeyt.util.Util;

public class PayCatComboItem {
	protected PayCategory pc;

	public PayCatComboItem(PayCategory p) {
		pc = p;
	}

	@Override
	public String toString() {
		if (pc == null) {
			return "- Not Selected -";
		} else {
			return pc.getName();
		}
	}

	/**
	 * @return the pc
	 */
	public PayCategory getPayCategory() {
		return pc;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PayCatComboItem) {
			// The same object, or two nulls, are equal; otherwise two non-null categories match by
			// id, such as two loaded copies of id 7.
			if (pc == ((PayCatComboItem) o).pc) {
				return true;
			} else if ((pc == null) || (((PayCatComboItem) o).pc == null)) {
				return false;
			} else {
				if (pc.getId() == ((PayCatComboItem) o).pc.getId()) {
					return true;
				}

				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, with 0 for the null entry.
		return Util.hashCode(pc == null ? 0L : pc.getId());
	}
}
