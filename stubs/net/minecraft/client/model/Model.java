// Stand-in for Minecraft's net.minecraft.client.model.Model: only what the mod uses.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** A baked part tree posed from a render state. */
public abstract class Model<S> {
    protected final ModelPart root;
    private final List<ModelPart> allParts;

    protected Model(ModelPart root) {
        this.root = root;
        this.allParts = root.getAllParts();
    }

    public final ModelPart root() {
        return root;
    }

    /** Poses the parts for {@code state}; subclasses pose on top of the reset. */
    public void setupAnim(S state) {
        resetPose();
    }

    /** Puts every part back at its baked pose. */
    public final void resetPose() {
        allParts.forEach(ModelPart::resetPose);
    }
}
