/*
 * Checks that the blacksmith renderer turns each elf's profession, and the colonist mark, into a
 * texture that exists on the classpath and into the right model variant. A bare entity type with
 * default attributes is built over a fresh server level, and the renderer is built from a context
 * whose model set holds only the blacksmith layer. Elves come from loading a tag that names their
 * egg profession, and their render state is built from that. Running submit into a collector that
 * records each model shows which model is drawn, and its identity and part visibility tell the
 * apron variant from the town variant.
 */
package com.soldelio.elves.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.storage.TagValueInput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HighElfBlacksmithRendererTest {

    /**
     * JUnit makes a fresh directory for each test, so the server's save data never carries over
     * from another run.
     */
    @TempDir
    Path world;

    /** Each skin ships as a texture; the colonist skin wins over any profession; the skin picks the model. */
    @Test
    void skinByProfessionAndColonistPicksTextureAndModel() {
        ServerLevel level = new MinecraftServer(world).overworld();
        // The type is built under its own key without being registered, and only ever constructs
        // and renders elves here.
        EntityType<HighElfBlacksmith> type = EntityType.Builder.of(HighElfBlacksmith::new, MobCategory.CREATURE)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("jrhelves", "skin_test")));
        // Living entities read their attribute defaults from this table when they are constructed,
        // so it must be filled before elf() creates anything of this type.
        DefaultAttributes.put(type, HighElfBlacksmith.createAttributes().build());
        // The model set supplies only the blacksmith layer, and both variants compared below come
        // from this one renderer.
        HighElfBlacksmithRenderer renderer = new HighElfBlacksmithRenderer(new EntityRendererProvider.Context(
                new EntityModelSet(Map.of(HighElfBlacksmithRenderer.BLACKSMITH_LAYER,
                        HighElfBlacksmithModel.createBodyLayer())),
                new ItemModelResolver()));

        // Each profession's texture must resolve to a real resource under
        // /assets/<namespace>/<path>, and the message supplier names the missing identifier if one
        // doesn't.
        for (ElfProfession profession : ElfProfession.values()) {
            Identifier skin = renderer.createRenderState(elf(type, level, profession), 0f).texture;
            assertNotNull(getClass().getResource("/assets/" + skin.getNamespace() + "/" + skin.getPath()), skin::toString);
        }
        // assertSame requires the toolsmith to get the shared constant itself, not an equal
        // identifier.
        assertSame(HighElfBlacksmithRenderer.TOOLSMITH_TEXTURE,
                renderer.createRenderState(elf(type, level, ElfProfession.TOOLSMITH), 0f).texture);
        assertEquals("textures/entity/high_elf_town_guard.png",
                renderer.createRenderState(elf(type, level, ElfProfession.GUARD), 0f).texture.getPath());
        assertEquals("textures/entity/high_elf_expedition_master.png",
                renderer.createRenderState(elf(type, level, ElfProfession.EXPEDITION_MASTER), 0f).texture.getPath());

        // A weaponsmith is used so that the colonist texture is shown to win over a profession
        // that has its own skin.
        HighElfBlacksmith colonist = elf(type, level, ElfProfession.WEAPONSMITH);
        colonist.markCosmeticColonist(1000L);
        HighElfBlacksmithRenderState colonistState = renderer.createRenderState(colonist, 0f);
        assertSame(HighElfBlacksmithRenderer.COLONIST_TEXTURE, colonistState.texture);
        // The gear key is set to colonist along with the texture.
        assertEquals("colonist", colonistState.gearKey);

        // The smiths get the apron variant; the colonist the town variant, wearing the pack.
        HighElfBlacksmithRenderState smithState = renderer.createRenderState(elf(type, level, ElfProfession.WEAPONSMITH), 0f);
        Model<?> smithModel = submitted(renderer, smithState);
        Model<?> townModel = submitted(renderer, colonistState);
        // The two states must produce different model objects, not one model with parts toggled
        // between calls.
        assertNotSame(smithModel, townModel);
        // hasChild only checks that the smith model has an apron part; its visibility is not
        // checked here.
        assertTrue(smithModel.root().getChild("body").hasChild("apron"));
        ModelPart townBody = townModel.root().getChild("body");
        // On the town model the pack is shown while the apron and the hat under the head part stay
        // hidden.
        assertTrue(townBody.getChild("pack").visible);
        assertFalse(townBody.getChild("apron").visible);
        assertFalse(townBody.getChild("head").getChild("hat").visible);
    }

    /**
     * The profession is written under EggProfession as the enum constant's name and read back
     * through load, and any read problems are dropped by the discarding reporter.
     */
    private static HighElfBlacksmith elf(EntityType<HighElfBlacksmith> type, ServerLevel level, ElfProfession profession) {
        HighElfBlacksmith elf = new HighElfBlacksmith(type, level);
        CompoundTag tag = new CompoundTag();
        tag.putString("EggProfession", profession.name());
        elf.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        return elf;
    }

    /** The model the renderer submits for {@code state}. */
    private static Model<?> submitted(HighElfBlacksmithRenderer renderer, HighElfBlacksmithRenderState state) {
        List<Model<?>> models = new ArrayList<>();
        // The collector overrides only submitModel, so it records models and checks their textures
        // without drawing anything.
        renderer.submit(state, new PoseStack(), new SubmitNodeCollector() {
            @Override
            public <S> void submitModel(Model<? super S> model, S s, PoseStack poses, Identifier texture) {
                // The texture handed with the model must be the very identifier held in the render
                // state.
                assertSame(state.texture, texture);
                models.add(model);
            }
        }, new CameraRenderState());
        // One submit must hand over exactly one model, so the returned model is the only one drawn
        // for that state.
        assertEquals(1, models.size());
        return models.get(0);
    }
}
