/*
 * Checks that PointCutUtil.implementsInterface, given a class reader for Child, reaches Base
 * through Child's superclass Parent and then Derived's super-interface, and answers false for an
 * unrelated interface.
 */
package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.ext.asm.Type;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PointCutUtilTest {

    interface Base {
    }

    interface Derived extends Base {
    }

    static class Parent implements Derived {
    }

    static class Child extends Parent {
    }

    @Test
    public void implementsInterfaceFollowsSuperclassesAndSuperInterfaces() {
        ClassLoader loader = getClass().getClassLoader();
        // Class readers are looked up by internal name, with slashes instead of dots.
        String child = Type.getInternalName(Child.class);

        assertTrue(PointCutUtil.implementsInterface(CachingClassReader.read(child, loader), Type.getInternalName(Base.class), loader));
        assertFalse(PointCutUtil.implementsInterface(CachingClassReader.read(child, loader), "java/lang/Runnable", loader));
    }
}
