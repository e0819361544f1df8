/* Stand-in for the Backendless SDK's answer to an upload. */
package com.backendless.files;

public class BackendlessFile {
}
