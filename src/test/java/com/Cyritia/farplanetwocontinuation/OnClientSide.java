package com.Cyritia.farplanetwocontinuation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.Knot;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs a test class's @BeforeAll, @AfterAll and @Test methods on the copy of the class that the stand-in
 * loader loads for the client side (the client started, mixins applied, the mod's main and client entrypoints
 * run), so the test body sees the game and the mod as they run. State lives in static fields set by @BeforeAll.
 */
public final class OnClientSide implements InvocationInterceptor {
    @Override
    public void interceptBeforeAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws Throwable {
        run(invocation, context.getExecutable());
    }

    @Override
    public void interceptAfterAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws Throwable {
        run(invocation, context.getExecutable());
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws Throwable {
        run(invocation, context.getExecutable());
    }

    private static void run(Invocation<Void> invocation, Method method) throws Throwable {
        invocation.skip();
        Class<?> copy = Class.forName(method.getDeclaringClass().getName(), true, Knot.launch(EnvType.CLIENT));
        Method target = copy.getDeclaredMethod(method.getName());
        target.setAccessible(true);
        try {
            Object instance = null;
            if (!Modifier.isStatic(target.getModifiers())) {
                var constructor = copy.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            }
            target.invoke(instance);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
