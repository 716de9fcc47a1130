/*
 * Recomputes the dated versions of organisations, their structure rows and their sort-code rows
 * when an organisation's parent or type standard changes. buildCascadeBo reads the stored history
 * between the current version's start and end dates and patches the revised values into those rows
 * in memory. It then passes the result to MultiVersionCascadeHelper. execute groups the returned
 * parts by class and writes them back through setResult, in the order organisation, structure,
 * sort code. Each part becomes a copy of its produced or stored row, carrying the part's range and
 * cascaded values. All output goes into the shared OrgReviseModel through setSubResultDy.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdOrgSortCodeRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.cascade.MultiVersionCascadeHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.orgfast.revise.model.OrgCascadeBo;
import kd.hr.homs.business.service.orgfast.revise.model.OrgPartBo;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;
import kd.hr.homs.business.service.orgfast.revise.model.OrgSortCodePartBo;
import kd.hr.homs.business.service.orgfast.revise.model.OrgStructPartBo;

/**
 * Holds no fields; every input and output passes through the OrgReviseModel given to each call.
 */
public class OrgSubReviseHandler implements IOrgReviseHandler {

    @Override
    public boolean isChanged(OrgReviseModel model) {
        // OrgTypeReviseHandler sets the type-standard flag when the standard moves between the
        // self-company and follow-company sets, so a type change within one set does not by itself
        // start a cascade here.
        return model.isOrgTypeStdChanged() || model.isParentChanged();
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void execute(OrgReviseModel model) {
        // Parts from every cascade bo are flattened and grouped by exact runtime class, so map.get
        // returns null for a class with no parts, which setResult treats as nothing to do.
        Map<Class<? extends PartBo>, List<PartBo>> map = (Map) calculate(model).getBoVsPartCascadeBo().values().stream()
                .flatMap(Collection::stream).collect(Collectors.groupingBy(Object::getClass));
        // 设置组织变化联动结果
        setResult(map.get(OrgPartBo.class), model);
        // 设置结构联动结果
        setResult(map.get(OrgStructPartBo.class), model);
        // 设置索引联动结果
        setResult(map.get(OrgSortCodePartBo.class), model);
    }


    /**
     * 每个range设置一个newDy，赋值给联动结果
     *
     * @param list  range组
     * @param model 数据模型
     */
    private void setResult(List<PartBo> list, OrgReviseModel model) {
        // Null arrives here when the cascade produced no part of this class.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Sorting by range start writes earlier organisation versions, and any split rows from
        // buildNewDy, before later ones; structure and sort-code parts keep the cascade's order.
        if (list.get(0) instanceof OrgPartBo && list.size() > 1) {
            // 对组织按时间从小到大排序
            list.sort(Comparator.comparing(o -> o.getEffectRange().getStart()));
        }
        // All parts in one list share a class, so the first element decides which repository
        // getDyArray uses to load the stored rows.
        Set<Long> idSet = list.stream().map(PartBo::getVid).collect(Collectors.toSet());
        // 拿到库里该对象的所有范围
        DynamicObject[] dyArray = getDyArray(idSet, list.get(0));

        Map<Long, DynamicObject> idMap = Arrays.stream(dyArray)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // The entity type comes from the first loaded row, so at least one part's vid must exist
        // in storage.
        DynamicObjectType dyType = dyArray[0].getDynamicObjectType();

        for (PartBo partBo : list) {
            // 生成newDy
            DynamicObject hisDy = model.getResultDy(dyType.getName(), partBo.getVid());
            // 如果本轮新产生的范围
            if (hisDy == null) {
                // A row already produced earlier in this revise run wins over the stored row, so
                // earlier changes to that version are kept; the stored row is only the fallback.
                hisDy = idMap.get(partBo.getVid());
            }
            // Runs before the copy because it may add a separate row for the slice of hisDy's
            // range that lies before this part starts.
            buildNewDy(hisDy, partBo, model);
            DynamicObject newDy = new DynamicObject(dyType);
            // The copy starts from hisDy's fields, and id is then forced to the part's vid so the
            // result carries that version's id.
            HRDynamicObjectUtils.copy(hisDy, newDy);
            newDy.set("id", partBo.getVid());

            // 赋予主子维度生效日期生效日期失效日期
            LocalDateRangeUtils.setEffectRange(newDy, partBo.getEffectRange());
            // 赋值
            setValue(newDy, partBo, model.getDy());
            // 设置联动结果
            model.setSubResultDy(newDy);
        }
    }

    /**
     * 如果时间缩小后，组织在中间（原来是当前范围），则多出来的范围需要延伸上一个范围到当前范围失效
     *
     * @param hisDy 历史行
     * @param bo    bo
     * @param model 模型
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void buildNewDy(DynamicObject hisDy, PartBo bo, OrgReviseModel model) {
        // 组织
        if (bo instanceof OrgPartBo) {
            // 当前对象
            DynamicObject dy = model.getDy();
            // 当前对象本身不处理
            if (dy.getLong("boid") == hisDy.getLong("boid")) {
                // Versions of the revised organisation itself are not split; setValue gives them
                // their values.
                return;
            }
            // 已在联动结果中的行，直接用已有结果即可
            List<DynamicObject> list = (List) model.getSubResultMap().get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
            // A result row with the same id means this version was already handled in this run,
            // and splitting it again would add a second earlier slice.
            if (!CollectionUtils.isEmpty(list)
                    && list.stream().anyMatch(resultDy -> resultDy.getLong("id") == hisDy.getLong("id"))) {
                return;
            }
            // 如果bsed小于当前行并且bsled大于当前行
            if (hisDy.getDate("bsed").compareTo(dy.getDate("bsed")) < 0
                    && hisDy.getDate("bsled").compareTo(dy.getDate("bsled")) > 0) {
                // Worked example: a stored version runs from day 1 to day 100 and wraps a current
                // version from day 30 to day 60, and the part starts on day 30. A copy with a new
                // id ending on day 29 keeps the earlier slice, while setResult gives the old id to
                // the part's range. Both bounds must lie strictly outside the current version's
                // bounds.
                DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(hisDy, newDy);
                // A fresh id is needed because the original id stays with the part's own row built
                // in setResult.
                newDy.set("id", ORM.create().genLongId(hisDy.getDynamicObjectType().getName()));
                newDy.set("bsled", LocalDateRangeUtils.getDate(bo.getEffectRange().getStart().minusDays(1)));
                model.setSubResultDy(newDy);
            }
        }
    }

    /**
     * 设置上级组织
     *
     * @param newDy 联动时的对象
     * @param boId  上级组织boid
     */
    private void setParentValue(DynamicObject newDy, Long boId) {
        // Only id and boid are set, both to the parent's bo id; the reference is a stub, not a
        // loaded row.
        DynamicObject parentAdminOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
        parentAdminOrg.set("id", boId);
        parentAdminOrg.set("boid", boId);
        newDy.set("parentorg", parentAdminOrg);
    }

    /**
     * 赋值
     *
     * @param newDy 对象
     * @param bo    bo
     * @param dy    当前操作的对象
     */
    private void setValue(DynamicObject newDy, PartBo bo, DynamicObject dy) {
        if (bo instanceof OrgPartBo) {
            // 所属公司被联动更新
            OrgPartBo orgPartBo = (OrgPartBo) bo;
            // Every organisation part gets the cascaded company, the follow change type and its
            // own vid as source; the revised organisation is overridden just below.
            newDy.set("belongcompany", QueryHelper.generateEmptySubEntityMasterDy(orgPartBo.getBelongCompany()));
            newDy.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
            newDy.set("sourcevid", orgPartBo.getVid());
            // 如果是当前对象，则设置为当前对象的上级
            if (dy.getLong("boid") == newDy.getLong("boid")) {
                setParentValue(newDy, dy.getLong("parentorg.boid"));
                newDy.set("companychangetype", AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code());
            }
        } else if (bo instanceof OrgStructPartBo) {
            OrgStructPartBo orgStructPartBo = (OrgStructPartBo) bo;
            // Level is the number of '!'-separated segments of the long number, so a!b!c gives 3;
            // split drops trailing empty segments.
            String structLongNumber = orgStructPartBo.getStructLongNumber();
            // 更新结构长编码
            newDy.set("structlongnumber", structLongNumber);
            // 当前层级跟新长编码同步
            newDy.set("level", structLongNumber.split("!").length);
            // 如果是当前bo，则设置为当前对象的上级
            if (dy.getLong("boid") == newDy.getLong("adminorg.id")) {
                // Structure rows point at their organisation through adminorg.id, which
                // buildCascadeBo also compares with boid.
                setParentValue(newDy, dy.getLong("parentorg.boid"));
            }
        } else {
            OrgSortCodePartBo orgSortCodePartBo = (OrgSortCodePartBo) bo;
            String sortCode = orgSortCodePartBo.getSortCode();
            newDy.set("sortcode", sortCode);
            // The index is the integer after the last '!', so 001!002!7 gives 7. With no '!' the
            // whole code is parsed, and a non-numeric tail throws NumberFormatException.
            newDy.set("index", Integer.valueOf(sortCode.substring(sortCode.lastIndexOf("!") + 1)));
        }
    }


    private DynamicObject[] getDyArray(Set<Long> idSet, PartBo bo) {
        DynamicObject[] dyArray;
        // Anything that is not an organisation or structure part is loaded as a sort-code row.
        if (bo instanceof OrgPartBo) {
            // 根据vid获取库里所有行
            dyArray = AdOrgRepository.getInstance().loadByIds(idSet);
        } else if (bo instanceof OrgStructPartBo) {
            dyArray = AdminOrgStructRepository.getInstance().loadByIds(idSet);
        } else {
            dyArray = AdOrgSortCodeRepository.getInstance().loadByIds(idSet);
        }
        return dyArray;
    }

    private CascadeResult calculate(OrgReviseModel model) {
        List<CascadeBo> boList = buildCascadeBo(model);
        // 组织变化联动核心方法
        return MultiVersionCascadeHelper.getCascadeResult(boList);
    }

    private List<CascadeBo> buildCascadeBo(OrgReviseModel model) {
        // The window runs from the establishment date when that date is being changed, otherwise
        // from bsed, up to bsled; every query below uses it.
        DynamicObject dy = model.getDy();
        // 当前版本的开始生效日期
        Date startDate = model.isEstablishmentDateChanged() ? dy.getDate("establishmentdate") : dy.getDate("bsed");
        // 当前版本的结束生效日期
        Date endDate = dy.getDate("bsled");
        // 结构
        DynamicObjectCollection structLongNumberCol = AdminOrgStructRepository.getInstance()
                .queryHisColByBoDate(Sets.newHashSet(dy.getLong("boid"), dy.getLong("parentorg.boid")), startDate, endDate);
        // boid, 结构长编码
        Map<Boolean, Set<String>> booleanMap = structLongNumberCol.stream()
                .collect(Collectors.groupingBy(struct -> dy.getLong("boid") == struct.getLong("adminorg.id"),
                        Collectors.mapping(struct -> struct.getString("structlongnumber"), Collectors.toSet())));
        // Long numbers are split into the revised organisation's (TRUE) and its new parent's
        // (FALSE); a side with no row in the window yields null from the map.
        DynamicObjectCollection structCol = AdminOrgStructRepository.getInstance()
                .queryHisColBySLN(booleanMap.get(Boolean.TRUE), booleanMap.get(Boolean.FALSE), startDate, endDate);
        // 组织
        Set<Long> boIdSet = structCol.stream().map(structDy -> structDy.getLong("adminorg.id")).collect(Collectors.toSet());
        // Organisation versions are loaded for every organisation that has a structure row in the
        // result.
        DynamicObjectCollection orgCol = AdOrgRepository.getInstance().queryOrgColByBoDate(boIdSet, startDate, endDate);
        Map<Long, List<DynamicObject>> orgMap = orgCol.stream().collect(Collectors.groupingBy(orgDyItem -> orgDyItem.getLong("boid")));

        //  更新当日对象各字段值
        List<DynamicObject> orgDyList = orgMap.get(dy.getLong("boid"));
        if (!CollectionUtils.isEmpty(orgDyList)) {
            // Dropping the revised organisation's other versions from the grouped list makes the
            // cascade start from this version alone; get(0) needs this version to fall inside the
            // window.
            orgDyList.removeIf(orgDyItem -> orgDyItem.getLong("id") != dy.getLong("id"));
            // These edits change only the in-memory query row, so the cascade computes with the
            // new parent, type standard, company and start date before anything is written.
            DynamicObject orgDy = orgDyList.get(0);
            // 更新上级
            orgDy.set("parentorg.id", dy.getLong("parentorg.boid"));
            // 更新组织类型标准
            orgDy.set("adminorgtype.adminorgtypestd.id", dy.getLong("adminorgtype.adminorgtypestd.id"));
            // For a self-company type standard the organisation becomes its own company.
            if (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(dy.getLong("adminorgtype.adminorgtypestd.id"))) {
                orgDy.set("belongcompany.id", dy.getLong("boid"));
            }
            // 变更成立日期时，用成立日期覆盖当前版本的生效日期
            if (model.isEstablishmentDateChanged()) {
                orgDy.set("bsed", dy.getDate("establishmentdate"));
            }
        }

        // 排序码
        DynamicObjectCollection sortCodCol = AdOrgSortCodeRepository.getInstance()
                .querySortCodeColByBoDate(boIdSet, startDate, endDate);

        // boid,结构历史信息
        Map<Long, List<DynamicObject>> structMap = structCol.stream()
                .collect(Collectors.groupingBy(structDy -> structDy.getLong("adminorg.id")));
        // boid,编码历史信息
        Map<Long, List<DynamicObject>> sortCodeMap = sortCodCol.stream()
                .collect(Collectors.groupingBy(sortCodeDy -> sortCodeDy.getLong("adminorg.id")));
        // 变更成立日期，将联动基础开始时间覆盖到当前版本
        if (model.isEstablishmentDateChanged()) {
            // The earliest structure and sort-code rows of the revised organisation are moved to
            // the establishment date, matching the changed window start.
            setEffStartDate(structMap, dy);
            setEffStartDate(sortCodeMap, dy);
        }
        // 联动基础
        return orgMap.entrySet().stream()
                .map(entry -> createCascadeBo(
                        entry.getValue(),
                        structMap.getOrDefault(entry.getKey(), Collections.emptyList()),
                        sortCodeMap.getOrDefault(entry.getKey(), Collections.emptyList())))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * 设置联动基础开始生效日期，设置为当前对象的成立日期
     *
     * @param map 联动基础map
     * @param dy  当前操作的对象
     */
    private void setEffStartDate(Map<Long, List<DynamicObject>> map, DynamicObject dy) {
        List<DynamicObject> list = map.get(dy.getLong("boid"));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Sorting in place picks the earliest row, and the list is the one held in the map, so
        // createCascadeBo sees the changed date.
        list.sort(Comparator.comparing(o -> o.getDate("bsed")));
        list.get(0).set("bsed", dy.getDate("establishmentdate"));
    }

    /**
     * 构建联动基础
     *
     * @param orgDyList       本次组织数据
     * @param structDyList    本次结构数据
     * @param sortCodeDyList  本次排序码数据
     * @return 联动基础
     */
    private List<CascadeBo> createCascadeBo(List<DynamicObject> orgDyList, List<DynamicObject> structDyList, List<DynamicObject> sortCodeDyList) {
        // version,effectRange,Bo,List<part>
        return orgDyList.stream().map(orgDy -> {
            // Each organisation version becomes one cascade bo with exactly one organisation part;
            // its parent is parentorg.id, which buildCascadeBo set to the new parent's bo id for
            // the revised version.
            OrgCascadeBo orgCascadeBo = new OrgCascadeBo();
            orgCascadeBo.setBo(orgDy.getLong("boid"));
            LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(orgDy);
            orgCascadeBo.setEffectRange(effectRange);
            orgCascadeBo.setParentBo(orgDy.getLong("parentorg.id"));
            // 结构编码与序号
            orgCascadeBo.setParam("structnumber", orgDy.getString("structnumber"));
            orgCascadeBo.setParam("index", orgDy.getInt("index"));
            // 组织
            OrgPartBo orgPartBo = new OrgPartBo();
            setValue(orgPartBo, orgDy);
            orgPartBo.setBelongCompany(orgDy.getLong("belongcompany.id"));
            // The follow flag is true when the type standard is in the follow-company set.
            orgPartBo.setFollowCompany(EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(orgDy.getLong("adminorgtype.adminorgtypestd.id")));
            orgCascadeBo.setOrgList(Collections.singletonList(orgPartBo));
            // 结构
            orgCascadeBo.setStructList(buildStructList(orgCascadeBo, structDyList));
            // 排序码
            orgCascadeBo.setSortCodeList(buildSortCodeList(orgCascadeBo, sortCodeDyList));
            return orgCascadeBo;
        }).collect(Collectors.toList());
    }

    private List<OrgStructPartBo> buildStructList(OrgCascadeBo orgCascadeBo, List<DynamicObject> structDyList) {
        LocalDateRange effectRange = orgCascadeBo.getEffectRange();
        // Keeps only rows whose range overlaps the version's range; an organisation without
        // structure history gets an empty list from buildCascadeBo.
        return structDyList.stream()
                .filter(dy -> LocalDateRangeUtils.getEffectRange(dy).overlaps(effectRange))
                .map(structDy -> {
                    OrgStructPartBo orgStructPartBo = new OrgStructPartBo();
                    setValue(orgStructPartBo, structDy);
                    orgStructPartBo.setStructLongNumber(structDy.getString("structlongnumber"));
                    return orgStructPartBo;
                }).collect(Collectors.toList());
    }

    private List<OrgSortCodePartBo> buildSortCodeList(OrgCascadeBo orgCascadeBo, List<DynamicObject> sortCodeDyList) {
        LocalDateRange effectRange = orgCascadeBo.getEffectRange();
        return sortCodeDyList.stream().
                filter(dy -> LocalDateRangeUtils.getEffectRange(dy).overlaps(effectRange))
                .map(sortCodeDy -> {
                    OrgSortCodePartBo orgSortCodePartBo = new OrgSortCodePartBo();
                    setValue(orgSortCodePartBo, sortCodeDy);
                    orgSortCodePartBo.setSortCode(sortCodeDy.getString("sortcode"));
                    return orgSortCodePartBo;
                }).collect(Collectors.toList());
    }

    private void setValue(PartBo partBo, DynamicObject dy) {
        // Shared by all part kinds: the vid is the row id and the range comes from the row's
        // effective dates.
        partBo.setVid(dy.getLong("id"));
        partBo.setEffectRange(LocalDateRangeUtils.getEffectRange(dy));
    }
}
