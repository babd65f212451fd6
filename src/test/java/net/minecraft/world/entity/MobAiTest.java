package net.minecraft.world.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AI rules the elf and monster jobs rest on: goal arbitration, walking, attributes, points of interest. */
class MobAiTest {
    @TempDir
    static Path worldFolder;
    private static ServerLevel level;

    @BeforeAll
    static void openLevel() {
        Bootstrap.bootStrap();
        level = new ServerLevel(null, Level.OVERWORLD, worldFolder);
    }

    /** A mob with no goals of its own. */
    private static final class Walker extends PathfinderMob {
        Walker(EntityType<? extends Walker> type, Level level) {
            super(type, level);
        }
    }

    private static EntityType<Walker> walkerType(String name) {
        return EntityType.Builder.of(Walker::new, MobCategory.CREATURE).sized(0.6F, 1.95F)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("test", name)));
    }

    /** A goal that runs while the test wants it to. */
    private static final class Wish extends Goal {
        boolean wanted;

        Wish(Flag first, Flag... rest) {
            setFlags(EnumSet.of(first, rest));
        }

        @Override
        public boolean canUse() {
            return wanted;
        }
    }

    private static Set<Goal> running(GoalSelector selector) {
        return selector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
                .map(WrappedGoal::getGoal).collect(Collectors.toSet());
    }

    @Test
    void goalSelectorGivesEachFlagToTheFirstGoalThatCanRun() {
        GoalSelector selector = new GoalSelector();
        Wish stroll = new Wish(Goal.Flag.MOVE);
        Wish flee = new Wish(Goal.Flag.MOVE);
        Wish fight = new Wish(Goal.Flag.MOVE, Goal.Flag.LOOK);
        Wish gaze = new Wish(Goal.Flag.LOOK);
        selector.addGoal(3, stroll);
        selector.addGoal(1, flee);
        selector.addGoal(2, fight);
        selector.addGoal(5, gaze);

        stroll.wanted = true;
        selector.tick();
        assertEquals(Set.of(stroll), running(selector));

        // flee outranks stroll for MOVE; fight needs MOVE too and waits; gaze takes the free LOOK.
        flee.wanted = fight.wanted = gaze.wanted = true;
        selector.tick();
        assertEquals(Set.of(flee, gaze), running(selector));

        // With flee gone, fight takes MOVE and LOOK (displacing gaze) ahead of stroll.
        flee.wanted = false;
        selector.tick();
        assertEquals(Set.of(fight), running(selector));
    }

    @Test
    void navigationWalksStraightToAPointOverAStepAndAfterAnEntity() {
        EntityType<Walker> type = walkerType("walker");
        DefaultAttributes.put(type, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        Walker walker = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        walker.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        level.setBlock(new BlockPos(4, 64, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        walker.getNavigation().moveTo(8.5, 64.0, 0.5, 1.0);
        double highest = walker.getY();
        int ticks = 0;
        while (!walker.getNavigation().isDone() && ticks++ < 100) {
            walker.tick();
            highest = Math.max(highest, walker.getY());
        }
        // 0.5 speed x 1.0 modifier walks 0.25 blocks a tick: 8 blocks in about 32 ticks.
        assertTrue(ticks <= 40, "ticks " + ticks);
        assertTrue(Math.abs(walker.getX() - 8.5) <= 0.5);
        assertEquals(65.0, highest, "stepped onto the stone");
        walker.tick();
        assertEquals(64.0, walker.getY(), "back on the grass");

        Walker other = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        other.snapTo(8.5, 64.0, 10.5, 0.0F, 0.0F);
        walker.getNavigation().moveTo(other, 1.0);
        for (int i = 0; i < 60 && !walker.getNavigation().isDone(); i++) walker.tick();
        assertTrue(walker.getNavigation().isDone());
        assertTrue(walker.distanceToSqr(other) <= 1.0);
    }

    @Test
    void createAppliesDefaultAttributesAndHealthStaysInBounds() {
        EntityType<Walker> type = walkerType("armoured");
        DefaultAttributes.put(type, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 5.0).build());
        Walker walker = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        Walker attacker = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        assertEquals(40.0F, walker.getHealth());
        walker.setHealth(100.0F);
        assertEquals(40.0F, walker.getHealth());
        assertThrows(IllegalArgumentException.class, () -> walker.getAttributeValue(Attributes.ATTACK_DAMAGE));

        // Five armour points absorb a fifth; a second hit at once is ignored.
        assertTrue(walker.hurtServer(level, level.damageSources().mobAttack(attacker), 10.0F));
        assertEquals(32.0F, walker.getHealth());
        assertEquals(attacker, walker.getLastHurtByMob());
        assertFalse(walker.hurtServer(level, level.damageSources().mobAttack(attacker), 10.0F));
        walker.heal(100.0F);
        assertEquals(40.0F, walker.getHealth());

        for (int i = 0; i < 11; i++) walker.tick();
        walker.hurtServer(level, level.damageSources().mobAttack(attacker), 1000.0F);
        assertFalse(walker.isAlive());
        assertEquals(Entity.RemovalReason.KILLED, walker.getRemovalReason());

        assertThrows(IllegalStateException.class,
                () -> walkerType("unregistered").create(level, EntitySpawnReason.MOB_SUMMONED));
    }

    @Test
    void saveAsTagAndLoadFromTagKeepIdentityPlaceHealthAndHeldItems() {
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        zombie.snapTo(3.5, 70.0, -2.5, 90.0F, 0.0F);
        zombie.setHealth(7.0F);
        zombie.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));

        Entity loaded = EntityType.loadFromTag(zombie.saveAsTag(), level);
        Zombie copy = assertInstanceOf(Zombie.class, loaded);
        assertEquals(zombie.getUUID(), copy.getUUID());
        assertEquals(zombie.position(), copy.position());
        assertEquals(90.0F, copy.getYRot());
        assertEquals(7.0F, copy.getHealth());
        assertTrue(copy.getMainHandItem().is(Items.BOW));
    }

    @Test
    void poiManagerFindsWorkstationsAndBedHeadsAndClaimsThemOnce() {
        PoiManager pois = level.getPoiManager();
        BlockPos center = new BlockPos(40, 64, 40);
        BlockPos grindstone = center.offset(3, 0, 0);
        BlockPos foot = center.offset(-3, 0, 0);
        BlockPos head = foot.offset(0, 0, -1);
        level.setBlock(grindstone, Blocks.GRINDSTONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(foot, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(head, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD),
                Block.UPDATE_ALL);

        List<BlockPos> beds = pois.getInRange(h -> h.is(PoiTypes.HOME), center, 8, PoiManager.Occupancy.HAS_SPACE)
                .map(PoiRecord::getPos).toList();
        assertEquals(List.of(head), beds);
        assertEquals(0, pois.getInRange(h -> h.is(PoiTypes.WEAPONSMITH), center, 2,
                PoiManager.Occupancy.HAS_SPACE).count());

        assertEquals(Optional.of(grindstone), pois.take(h -> h.is(PoiTypes.WEAPONSMITH), (h, p) -> true, center, 8));
        assertEquals(Optional.empty(), pois.take(h -> h.is(PoiTypes.WEAPONSMITH), (h, p) -> true, center, 8));
        assertTrue(pois.release(grindstone));
        assertFalse(pois.release(grindstone));

        level.setBlock(grindstone, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(0, pois.getInRange(h -> h.is(PoiTypes.WEAPONSMITH), center, 8,
                PoiManager.Occupancy.HAS_SPACE).count());
    }
}
