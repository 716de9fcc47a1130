package kd.hr.homs.business.service.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.hr.homs.common.model.OrgChartTreeNode;

class OrgChartFaults11Test {
    @Test
    void parentListedAfterItsChildIsNoLeaf() {
        OrgChartTreeNode root = new OrgChartTreeNode(null, "1", "Root", true);
        OrgChartTreeNode shop = new OrgChartTreeNode("3", "4", "Shop", false);
        OrgChartTreeNode sales = new OrgChartTreeNode("2", "3", "Sales", false);
        OrgChartTreeNode region = new OrgChartTreeNode("1", "2", "Region", false);
        OrgChartServiceHelper.addChildNodes(root, Arrays.asList(shop, sales, region));
        assertEquals(shop, sales.getChildren().get(0));
        assertFalse(sales.isLeaf());
        assertFalse(region.isLeaf());
        assertTrue(shop.isLeaf());
    }
}
