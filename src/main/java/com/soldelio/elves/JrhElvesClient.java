/*
 * Wires the client side: it registers a model layer, an entity renderer and, for the wagon, a menu
 * screen. Every listener goes on the mod bus.
 */
package com.soldelio.elves;

import com.soldelio.elves.client.HighElfBlacksmithModel;
import com.soldelio.elves.client.HighElfBlacksmithRenderer;
import com.soldelio.elves.client.HighElfGuardModel;
import com.soldelio.elves.client.HighElfGuardRenderer;
import com.soldelio.elves.client.ShipEntityModel;
import com.soldelio.elves.client.ShipEntityRenderer;
import com.soldelio.elves.client.WagonEntityModel;
import com.soldelio.elves.client.WagonEntityRenderer;
import com.soldelio.elves.client.WagonScreen;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.registry.ModMenus;
import com.soldelio.elves.vehicle.WagonMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The dist setting loads this class only on the client, so renderer and screen classes stay off
 * dedicated servers.
 */
@Mod(value = "jrhelves", dist = Dist.CLIENT)
public class JrhElvesClient {

    public JrhElvesClient(IEventBus modBus) {
        // Each layer location is paired with its model's createBodyLayer; a renderer can bake a
        // layer through ctx.bakeLayer only after that layer is registered here.
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, event -> {
            event.registerLayerDefinition(
                    HighElfBlacksmithRenderer.BLACKSMITH_LAYER,
                    HighElfBlacksmithModel::createBodyLayer);
            event.registerLayerDefinition(
                    HighElfGuardRenderer.GUARD_LAYER,
                    HighElfGuardModel::createBodyLayer);
            event.registerLayerDefinition(
                    ShipEntityRenderer.SHIP_LAYER,
                    ShipEntityModel::createBodyLayer);
            event.registerLayerDefinition(
                    WagonEntityRenderer.WAGON_LAYER,
                    WagonEntityModel::createBodyLayer);
        });

        // Each constructor reference acts as the provider that builds the renderer from the
        // context when renderers are created.
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
            event.registerEntityRenderer(
                    ModEntities.HIGH_ELF_BLACKSMITH,
                    HighElfBlacksmithRenderer::new);
            event.registerEntityRenderer(
                    ModEntities.HIGH_ELF_GUARD,
                    HighElfGuardRenderer::new);
            event.registerEntityRenderer(
                    ModEntities.SHIP,
                    ShipEntityRenderer::new);
            event.registerEntityRenderer(
                    ModEntities.WAGON,
                    WagonEntityRenderer::new);
        });

        // The factory receives the menu as a ChestMenu and casts it to WagonMenu, so
        // ModMenus.WAGON must produce WagonMenu instances or opening the screen throws
        // ClassCastException.
        modBus.addListener(RegisterMenuScreensEvent.class, event ->
                event.register(ModMenus.WAGON,
                        (ChestMenu menu,
                         Inventory inv,
                         Component title)
                                -> new WagonScreen((WagonMenu) menu, inv, title)));
    }
}
