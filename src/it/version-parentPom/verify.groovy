def log = new File(basedir, 'build.log').text
assert log.contains("Project's parentPom it.sample:sample-parent:2.5.0 fulfills the requirements.")
assert log.contains("Wrong version of project's parentPom: expected 2.10.0 or higher, but is 2.5.0")
