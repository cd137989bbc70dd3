package com.example.startermod.villager.brain;

/**
 * What the villager entity offers the mod once the mixin is applied: its brain and its packed
 * cosmetic genes. Every class_1646 implements this at run time.
 */
public interface ISmartVillager {

    /** Packed gene colours, as held in the synced tracked data (0 until assigned). */
    int getSapienceGenes();

    void setSapienceGenes(int packed);

    /** This villager's brain, fetched from or created in SmartVillagerManager on first use. */
    VillagerBrain getSmartBrain();

    /** True once a brain exists for this entity; never creates one. */
    boolean hasSmartBrain();
}
