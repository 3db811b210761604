// The stand-in IDE's core: the plugin descriptors it reads, its service containers, the application and the project.
package standin

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionBean
import com.intellij.openapi.extensions.ExtensionRegistry
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.w3c.dom.Element

/** A listener registered in a descriptor: created with its (Project) or () constructor when its topic is published. */
class ListenerBean(val className: String, val topic: String, val projectLevel: Boolean)

/** An action (or group) registered in a descriptor, with the groups it is added to. */
class ActionBean(val id: String, val text: String, val groups: List<String>)

/** Everything read from the plugin descriptors on the class path. */
object Descriptors {
  val appServices = ConcurrentHashMap<String, String>()
  val projectServices = ConcurrentHashMap<String, String>()
  val listeners = mutableListOf<ListenerBean>()
  val actions = mutableListOf<ActionBean>()
  private var loaded = false

  @Synchronized
  fun load(loader: ClassLoader = Descriptors::class.java.classLoader) {
    if (loaded) return
    loaded = true
    // Only these two resources are read, and neither xi:include nor a depends config-file is
    // followed, so extensions the platform would load from such included files are never
    // registered here.
    val urls = loader.getResources("META-INF/plugin.xml").toList() + loader.getResources("META-INF/standin-plugin.xml").toList()
    for (url in urls) url.openStream().use { read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
  }

  private fun Element.elements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  private fun read(root: Element) {
    val pluginId = root.elements().firstOrNull { it.tagName == "id" }?.textContent?.trim() ?: "com.intellij"
    for (section in root.elements()) {
      when (section.tagName) {
        "extensionPoints" ->
          for (point in section.elements()) {
            val name = point.getAttribute("qualifiedName").ifEmpty { "$pluginId.${point.getAttribute("name")}" }
            point.getAttribute("beanClass").takeIf { it.isNotEmpty() }?.let { ExtensionRegistry.beanClasses[name] = it }
          }
        "extensions" -> {
          val ns = section.getAttribute("defaultExtensionNs").ifEmpty { section.getAttribute("xmlns") }
          for (ext in section.elements()) readExtension("$ns.${ext.tagName}", ext)
        }
        "applicationListeners",
        "projectListeners" ->
          for (listener in section.elements()) {
            // Every listener is kept; attributes such as os, activeInTestMode or
            // activeInHeadlessMode, which the platform uses to skip a listener, are ignored.
            listeners += ListenerBean(listener.getAttribute("class"), listener.getAttribute("topic"), section.tagName == "projectListeners")
          }
        "actions" -> readActions(section, null)
      }
    }
  }

  private fun bean(point: String, element: Element): ExtensionBean =
    ExtensionBean(point, element.attributeMap(), element.elements().map { bean(it.tagName, it) })

  private fun readExtension(point: String, ext: Element) {
    val services =
      when (point) {
        "com.intellij.applicationService" -> appServices
        "com.intellij.projectService" -> projectServices
        else -> return ExtensionRegistry.register(bean(point, ext))
      }
    val implementation = ext.getAttribute("serviceImplementation")
    // Only serviceInterface and serviceImplementation are read, so test and headless
    // implementations never apply, and a second registration of the same interface silently
    // replaces the first, where the platform needs overrides to allow it.
    services[ext.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
  }

  private fun readActions(parent: Element, group: String?) {
    for (element in parent.elements()) {
      val id = element.getAttribute("id")
      val groups =
        listOfNotNull(group) + element.elements().filter { it.tagName == "add-to-group" }.map { it.getAttribute("group-id") }
      // Only action and group elements count: reference and separator elements are skipped,
      // add-to-group anchors are dropped, and a group is never registered as an action itself,
      // unlike in the platform.
      when (element.tagName) {
        "action" -> {
          val action = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
          // Text comes only from the action's own presentation or the text attribute; the platform
          // would also look it up in the plugin's resource bundle by the action id.
          if (action.templatePresentation.text == null) action.templatePresentation.text = element.getAttribute("text")
          action.templatePresentation.description = element.getAttribute("description").ifEmpty { null }
          ActionManager.getInstance().registerAction(id, action)
          actions += ActionBean(id, action.templatePresentation.text ?: id, groups)
        }
        "group" -> readActions(element, id.ifEmpty { group })
      }
    }
  }
}

/**
 * Services of one level: an interface by its registered implementation, a light `@Service` class by its own
 * constructor, one of (Project, CoroutineScope), (Project), (CoroutineScope) or ().
 */
class ServiceContainer(
  private val owner: ComponentManager,
  private val registrations: Map<String, String>,
  private val level: Service.Level,
  private val parentScope: CoroutineScope?,
) {
  private val instances = ConcurrentHashMap<Class<*>, Any>()
  private val scopes = mutableListOf<CoroutineScope>()

  fun <T : Any> get(serviceClass: Class<T>): T {
    instances[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(this) {
      instances[serviceClass]?.let { return serviceClass.cast(it) }
      val implementation =
        registrations[serviceClass.name]
          ?: serviceClass.name.takeIf { serviceClass.getAnnotation(Service::class.java)?.value?.let { level in it || (it.isEmpty() && level == Service.Level.APP) } == true }
          ?: error("${serviceClass.name} is not a ${level.name.lowercase()} service")
      val created = create(Class.forName(implementation, true, serviceClass.classLoader))
      instances[serviceClass] = created
      return serviceClass.cast(created)
    }
  }

  private fun create(cls: Class<*>): Any {
    runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()?.let { return it }
    val project = owner as? Project
    val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val args =
        constructor.parameterTypes.map { type ->
          when {
            project != null && type == Project::class.java -> project
            type == CoroutineScope::class.java -> newScope(cls)
            else -> null
          }
        }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      return constructor.newInstance(*args.toTypedArray())
    }
    error("no constructor of ${cls.name} that the stand-in IDE can call")
  }

  private fun newScope(cls: Class<*>): CoroutineScope =
    CoroutineScope(SupervisorJob(parentScope?.coroutineContext?.get(Job)) + Dispatchers.Default + CoroutineName(cls.name))
      .also { scopes += it }

  fun dispose() {
    scopes.forEach { it.cancel() }
    instances.values.filterIsInstance<Disposable>().forEach { runCatching { it.dispose() } }
    instances.clear()
  }
}

/** Creates a class the host instantiates for a project: by its (Project) constructor, else by its () one. */
fun newInstance(className: String, project: Project?): Any {
  val cls = Class.forName(className)
  runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()?.let { return it }
  if (project != null) runCatching { cls.getDeclaredConstructor(Project::class.java) }.getOrNull()?.let { return it.newInstance(project) }
  return cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
}

private fun MessageBus.declare(project: Project?) {
  for (listener in Descriptors.listeners.filter { it.projectLevel == (project != null) }) {
    declared += listener.topic to { newInstance(listener.className, project) }
  }
}

object StandInApplication : Application {
  override val messageBus = MessageBus()
  override var isDisposed = false
  private val services by lazy { ServiceContainer(this, Descriptors.appServices, Service.Level.APP, null) }

  fun start() {
    if (runCatching { ApplicationManager.getApplication() }.isSuccess) return
    Descriptors.load()
    ApplicationManager.setApplication(this)
    messageBus.declare(null)
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun dispose() = services.dispose()
}

class StandInProject(val path: Path) : Project {
  override val name: String = path.fileName?.toString() ?: "project"
  override val basePath: String = path.toString()
  override val locationHash: String = "$name.${Integer.toHexString(basePath.hashCode())}"
  override val messageBus = MessageBus().also { it.declare(this) }
  override var isDisposed = false
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))
  private val services = ServiceContainer(this, Descriptors.projectServices, Service.Level.PROJECT, scope)
  private val userData = ConcurrentHashMap<com.intellij.openapi.util.Key<*>, Any>()

  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = key.get(userData)

  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun dispose() {
    isDisposed = true
    StandInProjectManager.open.remove(this)
    scope.cancel()
    services.dispose()
  }

  override fun toString() = "Project($basePath)"
}

/** The open projects, for ProjectManager; the default project lies in the system folder. */
object StandInProjectManager : com.intellij.openapi.project.ProjectManager() {
  val open = java.util.concurrent.CopyOnWriteArrayList<Project>()
  override val openProjects: Array<Project> get() = open.toTypedArray()
  override val defaultProject: Project by lazy { StandInProject(com.intellij.openapi.application.PathManager.getSystemDir().resolve("default")) }
}
