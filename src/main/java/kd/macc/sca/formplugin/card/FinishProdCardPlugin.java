/*
 * Fills the monthnewnum and unauditnum labels with bill counts when the card's data is created,
 * and makes both labels open the matching bill list when clicked.
 */
package kd.macc.sca.formplugin.card;

import java.util.EventObject;

public class FinishProdCardPlugin extends GardHomePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		setValue("monthnewnum");
		setValue("unauditnum");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each key must also be handled by the parent's getEntityName and getFilters, because
		// click passes the control key straight through to them.
		this.addClickListeners(new String[] { "monthnewnum" });
		this.addClickListeners(new String[] { "unauditnum" });
	}

}
