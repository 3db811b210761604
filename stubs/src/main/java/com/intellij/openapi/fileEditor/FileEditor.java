// Stand-in for the IDE platform's FileEditor: an editor of one file in the editor area (a Java interface, as the IDE's is).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

public interface FileEditor extends Disposable {
  JComponent getComponent();

  default JComponent getPreferredFocusedComponent() { return null; }

  default String getName() { return "Editor"; }

  default VirtualFile getFile() { return null; }

  default void setState(FileEditorState state) {}

  default boolean isModified() { return false; }

  default boolean isValid() { return true; }

  default void addPropertyChangeListener(PropertyChangeListener listener) {}

  default void removePropertyChangeListener(PropertyChangeListener listener) {}

  @Override
  default void dispose() {}
}
