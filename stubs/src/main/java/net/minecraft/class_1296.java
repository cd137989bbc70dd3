// Stand-in for Minecraft's PassiveEntity (net.minecraft.entity.passive.PassiveEntity), only what the mod calls.
package net.minecraft;

/** A mob with a breeding age: negative while a baby (grows toward 0), positive while on breeding cooldown. */
public abstract class class_1296 extends class_1308 {
    private int breedingAge;

    protected class_1296(class_1299<? extends class_1296> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void tickAi() {
        super.tickAi();
        if (breedingAge < 0) breedingAge++;
        else if (breedingAge > 0) breedingAge--;
    }

    /** getBreedingAge */
    public int method_5618() {
        return breedingAge;
    }

    /** setBreedingAge */
    public void method_5614(int age) {
        breedingAge = age;
    }

    @Override
    public boolean method_6109() {
        return breedingAge < 0;
    }

    @Override
    public void writeCustomDataToNbt(class_2487 nbt) {
        super.writeCustomDataToNbt(nbt);
        nbt.method_10569("Age", breedingAge);
    }

    @Override
    public void readCustomDataFromNbt(class_2487 nbt) {
        super.readCustomDataFromNbt(nbt);
        breedingAge = nbt.method_10550("Age");
    }
}
