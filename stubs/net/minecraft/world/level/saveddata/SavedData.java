// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what the mod uses.
package net.minecraft.world.level.saveddata;

/** Data kept with a level and saved through its type's codec when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    /** Marks the data as changed, so the next save writes it. */
    public void setDirty() {
        setDirty(true);
    }

    /** Sets whether the next save writes the data. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** True if the data changed since it was last saved. */
    public boolean isDirty() {
        return dirty;
    }
}
