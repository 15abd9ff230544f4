/* Stand-in for the form platform: an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
