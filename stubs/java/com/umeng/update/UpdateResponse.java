// Stand-in for Umeng's update answer; the app only passes it through.
package com.umeng.update;

public class UpdateResponse {
}
