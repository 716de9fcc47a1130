/*
 * Names every requested boid with the fixed text "modify by test" without querying anything, so
 * the date and struct project id never change the result.
 */
package kd.hr.homs.business.service.proxy.test;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.sdk.odc.homs.service.ILeftTreeNodeNameService;

public class LeftTreeNodeNameServiceImplTest implements ILeftTreeNodeNameService {
 @Override 
public Map<Long, String> getLeftTreeNodeNames(Set<Long> boIds, Date datefield, String structProjectId) {
     Map<Long, String> result = Maps.newHashMapWithExpectedSize(boIds.size());
     for (Long boId : boIds) {
         result.put(boId,"modify by test");
     }
     return result;
 }
}
