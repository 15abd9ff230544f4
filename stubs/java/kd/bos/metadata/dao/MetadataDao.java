/* Stand-in for the form platform: the metadata store; an entity number exists when its metadata is in resources. */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    public static boolean checkNumber(String number) {
        return EntityMetadataCache.exists(number);
    }
}
