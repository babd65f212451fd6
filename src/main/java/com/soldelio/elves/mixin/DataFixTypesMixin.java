package com.soldelio.elves.mixin;

import com.soldelio.elves.town.EntityChunkFix;
import com.mojang.datafixers.DataFixer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes entity-chunk upgrades through {@link EntityChunkFix}, so jrhelves entities skip the vanilla fixer. */
@Mixin(DataFixTypes.class)
public abstract class DataFixTypesMixin {
    /**
     * At the head of the tag update: an entity chunk holding a jrhelves entity is upgraded per
     * entity; any other chunk or type goes on to the vanilla update unchanged.
     */
    @Inject(method = "update(Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/nbt/CompoundTag;II)Lnet/minecraft/nbt/CompoundTag;",
            at = @At("HEAD"), cancellable = true)
    private void jrhelves$splitEntityChunk(DataFixer fixer, CompoundTag tag, int version, int newVersion,
                                           CallbackInfoReturnable<CompoundTag> cir) {
        if ((Object) this != DataFixTypes.ENTITY_CHUNK) return;
        // The split runs the vanilla entities back through update; that chunk holds no jrhelves
        // entity, so this hook lets it through.
        CompoundTag fixed = EntityChunkFix.update((DataFixTypes) (Object) this, fixer, tag, version, newVersion);
        if (fixed != null) cir.setReturnValue(fixed);
    }
}
