package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One org sent to the rule engine: its serial number (the org id), the policies to run and the input values. */
public class OrgChartColorSchemaCallRuleEngineParamBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String buNumber;
    private String serialNumber;
    private List<Long> executePolicyIds;
    private Map<String, Object> inputParams;

    /** The request entry the rule engine takes for one org. */
    public Map<String, Object> toParamMap() {
        Map<String, Object> param = new HashMap<>(8);
        param.put("buNumber", buNumber);
        param.put("serialNumber", serialNumber);
        param.put("executePolicyIds", executePolicyIds);
        param.put("inputParams", inputParams);
        return param;
    }

    public String getBuNumber() {
        return buNumber;
    }

    public void setBuNumber(String buNumber) {
        this.buNumber = buNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public List<Long> getExecutePolicyIds() {
        return executePolicyIds;
    }

    public void setExecutePolicyIds(List<Long> executePolicyIds) {
        this.executePolicyIds = executePolicyIds;
    }

    public Map<String, Object> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, Object> inputParams) {
        this.inputParams = inputParams;
    }
}
