// Stand-in for the sibling costing app's element constants: the id of the preset outsourced-work cost element.
package kd.macc.cad.common.constants;

public final class ElementConstant {
    /** The preset outsourced-work element (cad_elementdef); a stand-in id, seeded under this id by scenarios that need it. */
    public static final Long OUTWORK_ID = 90001L;

    private ElementConstant() {
    }
}
