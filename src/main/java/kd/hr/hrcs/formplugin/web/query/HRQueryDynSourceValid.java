/*
 * Validates a query data-source design page and returns all problems found as localized messages,
 * with an empty list meaning the page passed. pageInfoChecker runs the entity, field, plugin,
 * number and relation checks and joins their messages. relationChecker reads each relation row's
 * join conditions from the page cache. For each condition, checkFieldProp resolves the parent and
 * child fields to entity properties through getFieldProp and getEntityNumberByAlias. A child side
 * that resolves to no property is treated as a literal value and checked against the ValidateType
 * patterns.
 */
package kd.hr.hrcs.formplugin.web.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryDynSourceValid;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRQueryDynSourceValid extends QueryDynSourceValid {
    /**
     * 页面校验
     *
     * @param dataModel
     * @param pageCache
     * @return
     */
    public static List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache) {
        // 定义返回值
        List<String> result = new ArrayList<>();
        // 执行实体别名检查
        List<String> aliasRes = entityAliasChecker(dataModel);
        // 执行实体括号检查
        List<String> bracketsRes = checkAllEntityBrackets(dataModel);
        // 执行字段校验
        List<String> fieldsRes = checkEntityFields(dataModel);
        // 执行插件名检查
        List<String> pluginRes = pluginChecker(dataModel);
        // The number is read straight from the model's "number" field, so this check sees the
        // value currently on the page rather than a saved one.
        List<String> numberRes = numberChecker((String)dataModel.getValue("number"),dataModel);
        // 执行实体关联检测
        List<String> relationRes=relationChecker(dataModel,pageCache);
        // 检查结果相加
        result.addAll(aliasRes);
        result.addAll(bracketsRes);
        result.addAll(fieldsRes);
        result.addAll(pluginRes);
        result.addAll(numberRes);
        result.addAll(relationRes);
        return result;
    }

    /**
     * 添加多实体关联检测
     * @param dataModel
     * @param pageCache
     * @return
     */
    public static List<String> relationChecker(IDataModel dataModel,IPageCache pageCache){
        List<String> res = new ArrayList<>();
        // Each row pairs a parent alias with a child alias; its join conditions live in the page
        // cache, not in the row itself.
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryrelationenrtry");
        for (DynamicObject relationRow : dynColl) {
            String parentAlias = relationRow.getString("parententityalias");
            String childAlias = relationRow.getString("childentityalias");
            // If this cache entry is absent, no relation row can have conditions, so every row
            // reports the "not set" message below.
            String pageCacheData = pageCache.get("QueryDynSourcePlugInCache");
            if (pageCacheData != null) {
                HashMap<String, List> queryDataMap = (HashMap<String, List>)SerializationUtils.fromJsonString(pageCacheData, Map.class);
                // Conditions are keyed by "parentAlias:childAlias", for example "a:b", and each
                // condition map carries parentField, childField and conditionField.
                List<LinkedHashMap<String, String>> conditionList = (List<LinkedHashMap<String, String>>)queryDataMap.get(parentAlias + ":" + childAlias);
                if (conditionList != null && conditionList.size() > 0) {
                    int size = conditionList.size();
                    for (int i = 0; i < size; i++) {
                        LinkedHashMap<String, String> joinCondMap = conditionList.get(i);
                        String parentField = joinCondMap.get("parentField");
                        String childField = joinCondMap.get("childField");
                        // A field path such as "x.y.z.w" splits into four segments, which exceeds
                        // the three-level limit and adds a message for row i + 1.
                        String[] parentPropNames = StringUtils.split(parentField, true, new char[] { '.' });
                        String[] childPropNames = StringUtils.split(childField, true, new char[] { '.' });
                        if (parentPropNames.length > 3 || childPropNames.length > 3) {
                            res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 实体关联条件第%4$s行：关联属性层级超过3层，不允许关联。", "HRQueryDynSourceValid_16", "hrmp-hrcs-formplugin", new Object[0]), new Object[] { parentAlias, ":", childAlias, i + 1 }));
                        }
                        // checkFieldProp may add its own messages to res and still return false,
                        // so one row can produce several messages. A false result on row 0 reports
                        // the ID/basedata rule, and on later rows it reports a type/value
                        // mismatch.
                        if (!checkFieldProp(parentField, parentAlias, childField, childAlias, dataModel, i, res, joinCondMap.get("conditionField")))
                            if (i == 0) {
                                res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 实体关联条件第1行：关联属性仅支持ID或基础资料类型字段。", "HRQueryDynSourceValid_13", "hrmp-hrcs-formplugin", new Object[0]), new Object[] { parentAlias, ":", childAlias }));
                            } else {
                                res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 实体关联条件第%4$s行：关联属性类型与值不匹配。", "HRQueryDynSourceValid_14", "hrmp-hrcs-formplugin", new Object[0]), new Object[] { parentAlias, ":", childAlias, i+1 }));
                            }
                    }
                } else {
                    // An empty or missing condition list for this alias pair counts the same as
                    // having no cache at all.
                    res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件，请设置。", "HRQueryDynSourceValid_12", "hrmp-hrcs-formplugin", new Object[0]), new Object[] { parentAlias, ":", childAlias }));
                }
            } else {
                res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件，请设置。", "HRQueryDynSourceValid_12", "hrmp-hrcs-formplugin", new Object[0]), new Object[] { parentAlias, ":", childAlias }));
            }
        }
        return res;
    }

    /**
     * A null argument fails every instanceof test, so an unresolved field returns false here.
     */
    private static boolean enableFieldProp(IDataEntityProperty prop){
        if (prop instanceof BasedataProp
                || prop instanceof LongProp
                || prop instanceof BigIntProp
                || prop instanceof TextProp
                || prop instanceof VarcharProp) {
            return true;
        }
        return false;
    }

    /**
     * 检验关联属性是否符合规则
     * @param parentField 父属性
     * @param parentAlias 父别名
     * @param childField 子属性
     * @param childAlias 子别名
     * @param dataModel 模型
     * @param line 行
     * @param message 返回异常信息
     * @param conditionField 关联条件
     * @return 是否通过
     */
    private static boolean checkFieldProp(String parentField, String parentAlias, String childField, String childAlias, IDataModel dataModel, int line, List<String> message, String conditionField) {
        String oriParentAlias = parentAlias;
        // When the parent field starts with the child alias, for example "b.id" with child alias
        // "b", the parent property is looked up in the child entity. This then triggers the
        // same-entity message below, which still reports the original parent alias.
        Optional<String> first = Arrays.stream(parentField.split("\\.")).findFirst();
        if (first.isPresent()){
            if (first.get().equals(childAlias)){
                parentAlias = childAlias;
            }
        }
        // A null result means the field name matched no property on that entity; for the child
        // side this is how a literal value is detected.
        IDataEntityProperty parentProp = getFieldProp(parentField, parentAlias, dataModel);
        IDataEntityProperty childProp = getFieldProp(childField, childAlias, dataModel);
        if (Objects.nonNull(parentProp) && Objects.nonNull(childProp)){
            if (HRStringUtils.equals(parentAlias, childAlias)){
                message.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 实体关联条件第%4$s行：关联属性不允许设置为同一实体属性。", "HRQueryDynSourceValid_17", "hrmp-hrcs-formplugin", new Object[0]), new Object[]{ oriParentAlias, ":", childAlias, line + 1 }));
            }
        }
        // The first condition row passes only when both sides are basedata, long, bigint, text or
        // varchar properties. It has no literal-value path, so any other combination falls through
        // to return false.
        if (line == 0){
            boolean parentFlag = enableFieldProp(parentProp);
            boolean childFlag = enableFieldProp(childProp);
            if (parentFlag && childFlag){
                return true;
            }
        }

        // Later rows pass when both sides resolve to properties of the same Java type.
        if (line > 0) {
            // 无特殊值, 类型一致
            if (Objects.nonNull(parentProp) && Objects.nonNull(childProp) && parentProp.getPropertyType().equals(childProp.getPropertyType())){
                return true;
            }

            // Only the child side may be a literal. A literal on the parent side, or an unresolved
            // field on both sides, returns false.
            if (Objects.nonNull(parentProp) && Objects.isNull(childProp)){
                // 检查包含条件是否可以使用
                if ((conditionField.equals("like") || conditionField.equals("not like"))){
                    // A type such as ILocaleString also counts as a string here because its simple
                    // name ends in "String".
                    if (!parentProp.getPropertyType().equals(String.class) && !parentProp.getPropertyType().getSimpleName().endsWith("String")) {
                        message.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 实体关联条件第%4$s行：非字符串类型无法使用包含条件。", "HRQueryDynSourceValid_15", "hrmp-hrcs-formplugin", new Object[0]), new Object[]{ oriParentAlias, ":", childAlias, line + 1 }));
                    }
                }
                // The like/not like message is only added; the return value still comes from the
                // literal check.
                return validateProperty(parentProp, childField);
            }

            return false;
        }

        return false;
    }

    private static boolean validateProperty(IDataEntityProperty parentProp, String childField) {
        // The child literal may list several values separated by commas, for example "1,2".
        String[] childFieldValues = StringUtils.split(childField, true, new char[] { ',' });
        for (int i = 0; i < childFieldValues.length; i++) {
            for (ValidateType validateType : ValidateType.values()) {
                // The first enum constant whose class equals the parent property type decides
                // whether the current value passes; one value that fails rejects the literal.
                if (validateType.getPropertyType().equals(parentProp.getPropertyType())) {
                    if (!ValidateType.validate(validateType, childFieldValues[i]))
                        return false;
                    break;
                }
                // For basedata, the type of the referenced ID decides the rule. A long ID needs a
                // whole number such as "-42". Otherwise the value is rejected if it contains a
                // listed SQL keyword or one of *, ; or +.
                if (parentProp.getPropertyType().equals(DynamicObject.class) && parentProp instanceof BasedataProp) {
                    BasedataProp parentBasedataProp = (BasedataProp)parentProp;
                    if (parentBasedataProp.getRefIdProp().getPropertyType().getSimpleName().equalsIgnoreCase("long")) {
                        if (!Pattern.matches(ValidateType.LONG_TYPE.getValidateRules(), childFieldValues[i]))
                            return false;
                    } else if (Pattern.compile(ValidateType.STRING_TYPE.getValidateRules()).matcher(childFieldValues[i]).find()) {
                        return false;
                    }
                    break;
                }
            }
        }
        // Reached when every value passes, or no rule applies to the parent type.
        return true;
    }

    /**
     * Each constant pairs a Java property type with a regular expression that a literal of that
     * type must satisfy.
     */
    private enum ValidateType {
        DATE_TYPE("\\d\\d\\d\\d-\\d\\d-\\d\\d*", Date.class),
        BIG_DECIMAL_TYPE("^[0-9]+(\\.[0-9]{2})?$", BigDecimal.class),
        INTEGER_TYPE("^-?\\d+$", Integer.class),
        LONG_TYPE("^-?\\d+$", Long.class),
        /**
         * The empty pattern is never applied; validate sends ILocaleString values through the
         * quoted-string branch instead.
         */
        I_LOCALE_STRING_TYPE("", ILocaleString.class),
        STRING_TYPE( "\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|chr|mid|master|truncate|char|declare|or)\\b|(\\*|;|\\+)", String.class);

        private ValidateType(String validateRules, Class<?> propertyType) {
            this.propertyType = propertyType;
            this.validateRules = validateRules;
        }

        private Class<?> propertyType;

        private String validateRules;

        public Class<?> getPropertyType() {
            return this.propertyType;
        }

        private void setPropertyType(Class<?> propertyType) {
            this.propertyType = propertyType;
        }

        public String getValidateRules() {
            return this.validateRules;
        }

        private void setValidateRules(String validateRules) {
            this.validateRules = validateRules;
        }

        public static boolean validate(ValidateType validateType, String childField) {
            // Non-string types must match the whole pattern, for example "123" for Long. "12a"
            // fails because Pattern.matches requires the entire value to match.
            if (!validateType.propertyType.equals(String.class) && !validateType.propertyType.equals(ILocaleString.class))
                return Pattern.matches(validateType.validateRules, childField);
            // String literals must be wrapped in single quotes. "'abc'" passes, while "abc"
            // returns false. The quoted text is then rejected if it contains a keyword or symbol
            // of the pattern.
            if (childField.endsWith("'") && childField.startsWith("'"))
                return !Pattern.compile(STRING_TYPE.getValidateRules()).matcher(childField).find();
            return false;
        }
    }

    private static IDataEntityProperty getFieldProp(String field, String fieldAlias, IDataModel dataModel){
        // Only the last segment of a dotted path is used for lookup, so "a.b.c" searches for a
        // property named "c".
        String[] propNames = StringUtils.split(field, true, new char[] { '.' });
        String propName = null;
        if (propNames.length == 0) {
            propName = field;
        } else {
            propName = propNames[propNames.length - 1];
        }

        String entityNumber = getEntityNumberByAlias(fieldAlias, dataModel);
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Returns the first property whose name matches, including properties inside entry
        // entities. Name clashes therefore resolve to whichever comes first in the entity's
        // property order.
        for (IDataEntityProperty dtProp : properties) {
            if (dtProp instanceof EntryProp) {
                EntryProp entryProp = (EntryProp)dtProp;
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                for (IDataEntityProperty entryDtProp : entryProperties) {
                    if (entryDtProp.getName().equals(propName))
                        return entryDtProp;
                    // This lets the entry property itself match by name, but only when its item
                    // type has at least one property to iterate over.
                    if (dtProp.getName().equals(propName))
                        return dtProp;
                }
                continue;
            }
            if (dtProp.getName().equals(propName)){
                return dtProp;
            }
        }
        return null;
    }

    /**
     * 根据实体别名获取实体编码
     *
     * @param entityAlias
     * @param dataModel
     * @return
     */
    private static String getEntityNumberByAlias(String entityAlias,IDataModel dataModel) {
        String entityNumber = null;
        // Aliases listed in the query entity entry take priority over the main entity alias.
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryentityentry");
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }
        // Falls back to the main entity when the alias matches "mainentityalias". The result is
        // null when neither source matches.
        if (entityNumber == null && entityAlias != null) {
            String mainEntityAlias = (String)dataModel.getValue("mainentityalias");
            if (mainEntityAlias != null && entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity = (DynamicObject)dataModel.getValue("mainentityname");
                if (mainEntity != null)
                    entityNumber = mainEntity.getString("number");
            }
        }
        return entityNumber;
    }
}
