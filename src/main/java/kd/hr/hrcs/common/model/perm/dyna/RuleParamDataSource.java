package kd.hr.hrcs.common.model.perm.dyna;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:规则参数取数配置: how one rule parameter's value is fetched, kept as JSON in the
 * rule parameter's fetch settings page between the user's steps.
 */
public class RuleParamDataSource {
    /** 查询方式: 1 关联事件, 2 自定义公式. */
    private String queryType;
    /** 数据来源: 2 one query source with a field, any other value one field per entity data source. */
    private String dataSourceType;
    private Long publisherId;
    private Long querySource;
    private String sourceFieldKey;
    private String sourceFieldName;
    private Long dynaFormulaId;
    /** 系统预置: preset settings are shown only. */
    private boolean sysPreset;
    /** Entity data source id to "fieldKey#fieldName". */
    private Map<Long, String> entityDsInfos = new HashMap<>();

    public RuleParamDataSource() {
    }

    public RuleParamDataSource(String queryType) {
        this.queryType = queryType;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public Long getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(Long publisherId) {
        this.publisherId = publisherId;
    }

    public Long getQuerySource() {
        return querySource;
    }

    public void setQuerySource(Long querySource) {
        this.querySource = querySource;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public Long getDynaFormulaId() {
        return dynaFormulaId;
    }

    public void setDynaFormulaId(Long dynaFormulaId) {
        this.dynaFormulaId = dynaFormulaId;
    }

    public boolean getSysPreset() {
        return sysPreset;
    }

    public void setSysPreset(boolean sysPreset) {
        this.sysPreset = sysPreset;
    }

    public Map<Long, String> getEntityDsInfos() {
        return entityDsInfos;
    }

    public void setEntityDsInfos(Map<Long, String> entityDsInfos) {
        this.entityDsInfos = entityDsInfos;
    }
}
