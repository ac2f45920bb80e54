// Stand-in for Mixin's transformer: nothing transforms classes as they load here, so this applies the mixin
// configs that fabric.mod.json names to the compiled classes once, at build time (the process-classes phase).
// It knows what those configs use: @Inject at HEAD, cancellable or not, and @Invoker. A class that already
// holds a mixin's handlers or interface is not woven again.
package org.spongepowered.asm.mixin.transformer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Unlike Mixin, each config is read only for its package and its mixins, client and server lists.
 * The client and server lists are woven alike whatever the side, where Mixin applies only the
 * running side's list.
 */
public final class MixinWeaver implements Opcodes {
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
	private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
	private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

	private MixinWeaver() {
	}

	public static void main(String[] args) throws IOException {
		Path classes = Path.of(args[0]);
		JsonObject mod = JsonParser.parseString(Files.readString(classes.resolve("fabric.mod.json"))).getAsJsonObject();
		for (JsonElement entry : mod.getAsJsonArray("mixins")) {
			String configName = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
			JsonObject config = JsonParser.parseString(Files.readString(classes.resolve(configName))).getAsJsonObject();
			String mixinPackage = config.get("package").getAsString();
			for (String side : new String[] {"mixins", "client", "server"}) {
				if (config.has(side)) {
					for (JsonElement name : config.getAsJsonArray(side)) {
						apply(classes, (mixinPackage + "." + name.getAsString()).replace('.', '/'));
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void apply(Path classes, String mixinName) throws IOException {
		ClassNode mixin = read(classes, mixinName);
		AnnotationNode annotation = find(mixin.invisibleAnnotations, MIXIN);
		if (annotation == null) {
			throw new IllegalStateException(mixinName + " has no @Mixin");
		}
		for (Type targetType : (List<Type>) value(annotation, "value")) {
			ClassNode target = read(classes, targetType.getInternalName());
			boolean changed = (mixin.access & ACC_INTERFACE) != 0 ? addInvokers(mixin, target) : addInjections(mixin, target);
			if (changed) {
				ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
				target.accept(writer);
				Files.write(classes.resolve(target.name + ".class"), writer.toByteArray());
				System.out.println("Mixin: applied " + mixinName + " to " + target.name);
			}
		}
	}

	/**
	 * Unlike Mixin, static and constructor invokers are not handled. Each bridge is a public
	 * instance method that loads this and calls the named method, which must have exactly the
	 * mixin method's descriptor.
	 */
	private static boolean addInvokers(ClassNode mixin, ClassNode target) {
		if (target.interfaces.contains(mixin.name)) {
			return false;
		}
		target.interfaces.add(mixin.name);
		for (MethodNode method : mixin.methods) {
			AnnotationNode invoker = find(method.invisibleAnnotations, INVOKER);
			if (invoker == null) {
				continue;
			}
			MethodNode invoked = method(target, (String) value(invoker, "value"), method.desc);
			MethodNode bridge = new MethodNode(ACC_PUBLIC, method.name, method.desc, null, null);
			bridge.instructions.add(new VarInsnNode(ALOAD, 0));
			loadArguments(bridge.instructions, method.desc);
			boolean isPrivate = (invoked.access & ACC_PRIVATE) != 0;
			bridge.instructions.add(new MethodInsnNode(isPrivate ? INVOKESPECIAL : INVOKEVIRTUAL, target.name, invoked.name, invoked.desc, false));
			bridge.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(IRETURN)));
			target.methods.add(bridge);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static boolean addInjections(ClassNode mixin, ClassNode target) {
		boolean changed = false;
		for (MethodNode handler : mixin.methods) {
			AnnotationNode inject = find(handler.invisibleAnnotations, INJECT);
			String copyName = "handler$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$" + handler.name;
			if (inject == null || target.methods.stream().anyMatch(method -> method.name.equals(copyName))) {
				continue;
			}
			for (AnnotationNode at : (List<AnnotationNode>) value(inject, "at")) {
				// Mixin also knows points such as RETURN, TAIL and INVOKE; here any of them stops
				// the weave with an exception.
				if (!"HEAD".equals(value(at, "value"))) {
					throw new IllegalStateException(mixin.name + "." + handler.name + ": only @At(\"HEAD\") is supported");
				}
			}
			boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
			MethodNode copy = new MethodNode(handler.access, copyName, handler.desc, null, null);
			handler.accept(copy);
			copy.localVariables = null;
			copy.invisibleAnnotations = null;
			for (AbstractInsnNode insn : copy.instructions) {
				if (insn instanceof MethodInsnNode call && call.owner.equals(mixin.name)) {
					call.owner = target.name;
				} else if (insn instanceof FieldInsnNode field && field.owner.equals(mixin.name)) {
					field.owner = target.name;
				} else if (insn instanceof TypeInsnNode type && type.desc.equals(mixin.name)) {
					type.desc = target.name;
				}
			}
			List<MethodNode> targetMethods = new ArrayList<>();
			for (String name : (List<String>) value(inject, "method")) {
				targetMethods.add(method(target, name, null));
			}
			target.methods.add(copy);
			for (MethodNode targetMethod : targetMethods) {
				injectAtHead(target, targetMethod, copy, cancellable);
			}
			changed = true;
		}
		return changed;
	}

	private static void injectAtHead(ClassNode target, MethodNode method, MethodNode handler, boolean cancellable) {
		Type[] arguments = Type.getArgumentTypes(method.desc);
		Type[] handlerArguments = new Type[arguments.length + 1];
		System.arraycopy(arguments, 0, handlerArguments, 0, arguments.length);
		handlerArguments[arguments.length] = Type.getObjectType(CALLBACK_INFO);
		// Mixin also injects into static methods and into value-returning ones through
		// CallbackInfoReturnable. Here the target must be a void instance method, and the handler
		// must take exactly its arguments plus CallbackInfo.
		if (!handler.desc.equals(Type.getMethodDescriptor(Type.VOID_TYPE, handlerArguments))
				|| Type.getReturnType(method.desc) != Type.VOID_TYPE || (method.access & ACC_STATIC) != 0) {
			throw new IllegalStateException(handler.name + " does not fit " + target.name + "." + method.name + method.desc);
		}
		int callbackSlot = method.maxLocals;
		InsnList code = new InsnList();
		code.add(new TypeInsnNode(NEW, CALLBACK_INFO));
		code.add(new InsnNode(DUP));
		code.add(new LdcInsnNode(method.name));
		code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
		code.add(new MethodInsnNode(INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false));
		code.add(new VarInsnNode(ASTORE, callbackSlot));
		code.add(new VarInsnNode(ALOAD, 0));
		loadArguments(code, method.desc);
		code.add(new VarInsnNode(ALOAD, callbackSlot));
		code.add(new MethodInsnNode(INVOKESPECIAL, target.name, handler.name, handler.desc, false));
		if (cancellable) {
			LabelNode proceed = new LabelNode();
			code.add(new VarInsnNode(ALOAD, callbackSlot));
			code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO, "isCancelled", "()Z", false));
			code.add(new JumpInsnNode(IFEQ, proceed));
			code.add(new InsnNode(RETURN));
			code.add(proceed);
		}
		method.instructions.insert(code);
		method.maxLocals++;
	}

	private static void loadArguments(InsnList code, String desc) {
		int slot = 1;
		for (Type argument : Type.getArgumentTypes(desc)) {
			code.add(new VarInsnNode(argument.getOpcode(ILOAD), slot));
			slot += argument.getSize();
		}
	}

	private static MethodNode method(ClassNode target, String name, String desc) {
		return target.methods.stream()
				.filter(method -> method.name.equals(name) && (desc == null || method.desc.equals(desc)))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(target.name + " has no method " + name));
	}

	private static ClassNode read(Path classes, String internalName) throws IOException {
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(classes.resolve(internalName + ".class"))).accept(node, ClassReader.SKIP_FRAMES);
		return node;
	}

	private static AnnotationNode find(List<AnnotationNode> annotations, String desc) {
		return annotations == null ? null : annotations.stream().filter(annotation -> annotation.desc.equals(desc)).findFirst().orElse(null);
	}

	private static Object value(AnnotationNode annotation, String key) {
		for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
			if (annotation.values.get(i).equals(key)) {
				return annotation.values.get(i + 1);
			}
		}
		return null;
	}
}
