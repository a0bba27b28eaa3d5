// Part of the host stand-in: the data model of a form the runner opens.
package kd.bos.host;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class HostModel extends AbstractFormDataModel {
    public HostModel(String entityName) {
        super(entityName);
    }
}
