package com.soldelio.elves.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;

/**
 * The high elf of the towns and smithies. It leans forward by the render state's
 * {@code inclineDeg} (bow, forge lean or stance) and, in a variant with gear, shows the one piece
 * that the state's gear key wears.
 */
public class HighElfBlacksmithModel extends HighElfModel<HighElfBlacksmithRenderState> {

    private final HighElfGear gear;
    /** The gear pieces by name, each a part under the head or the body. */
    private final Map<String, ModelPart> gearParts = new LinkedHashMap<>();

    /** A model without gear. */
    public HighElfBlacksmithModel(ModelPart root) {
        this(root, HighElfGear.NONE);
    }

    /** A model showing {@code gear}; the tree must hold each of its pieces. */
    public HighElfBlacksmithModel(ModelPart root, HighElfGear gear) {
        super(root);
        this.gear = gear;
        for (String piece : gear.pieces()) {
            gearParts.put(piece, head.hasChild(piece) ? head.getChild(piece) : body.getChild(piece));
        }
    }

    /** The classic layer: the bare elf. */
    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.create(HighElfLayers.highElfMesh(), 64, 64);
    }

    @Override
    public void setupAnim(HighElfBlacksmithRenderState state) {
        super.setupAnim(state);
        body.xRot = state.inclineDeg * Mth.DEG_TO_RAD;
        String worn = gear.pieceFor(state.gearKey);
        gearParts.forEach((piece, part) -> part.visible = piece.equals(worn));
    }
}
