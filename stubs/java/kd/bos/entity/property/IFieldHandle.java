/* Stand-in for the form platform: a property that is a field of a form, with its caption. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {
    LocaleString getDisplayName();
}
