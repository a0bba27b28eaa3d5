/*
 * Sets up the shared CommonEfOpPlugin logic for the sca_proallocstd bill. It tells the base class
 * the bill number and org keys, the allocentry entry and its productsubentry subentry, and which
 * header, entry and subentry fields form the sets it compares. It also adds ProAllocStdOpValidator
 * after the validators the base class adds.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.sca.opplugin.effect.CommonEfOpPlugin;

public class ProAllocStdOpPlugin extends CommonEfOpPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ProAllocStdOpValidator());
    }

    @Override
    protected Set<String> getHeaderDiffList() {
        // The header fields compared by the base class are the bill number, the org and
        // costaccount.
        return Sets.newHashSet(getBillNoKey(), getOrgKey(), "costaccount");
    }

    @Override
    protected Set<String> getEntryDiffList() {
        // The allocentry fields compared by the base class, including the three cost driver
        // fields.
        return Sets.newHashSet("costcenter", "costdriver", "unabsorbcostdriver", "diffcalccostdriver");
    }

    @Override
    protected String getEntryEntityKey() {
        return "allocentry";
    }

    @Override
    protected String getBillNoKey() {
        return "billno";
    }

    @Override
    protected String getOrgKey() {
        return "org";
    }

    @Override
    protected String getBillEntityId() {
        return "sca_proallocstd";
    }

    @Override
    protected Set<String> getSubEntryDiffList() {
        return Sets.newHashSet("subelement", "costdriverdetail");
    }

    @Override
    protected String getSubEntryEntityKey() {
        return "productsubentry";
    }

    @Override
    protected Set<String> getAddFileKeys() {
        // Collects every head, entry and subentry property of sca_proallocstd, so all of them are
        // available to the base class logic.
        HashSet<String> fieldKeys = new HashSet<>();
        Set<String> headPropertys = EntityPropertyHelper.getPropertys("sca_proallocstd");
        Set<String> entryPropertys = EntityPropertyHelper.getEntryPropertys("sca_proallocstd", "allocentry", "productsubentry");
        Set<String> sonEntryPropertys = EntityPropertyHelper.getSonEntryPropertys("sca_proallocstd", "allocentry", "productsubentry");
        fieldKeys.addAll(headPropertys);
        fieldKeys.addAll(entryPropertys);
        fieldKeys.addAll(sonEntryPropertys);
        return fieldKeys;
    }
}
