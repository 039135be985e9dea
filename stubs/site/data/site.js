window.FORGE_SITE_DATA = {
 "generated_at": "2026-11-30T09:00:00Z",
 "site": {
  "score_scale": 100
 },
 "runs": [
  {
   "run_id": "run-2026-03-aurora",
   "folder": "aurora-march",
   "model": "aurora-7b",
   "evidence": {
    "model_details": {
     "display_name": "Aurora 7B"
    }
   },
   "provider": "Aurora Labs",
   "effort": "high",
   "timestamp": "2026-03-04T10:00:00Z",
   "tasks": [
    {
     "task_id": "asteroid-dodge",
     "task_name": "Asteroid Dodge",
     "html": "asteroid-dodge.html",
     "screenshot": "asteroid-dodge.png",
     "score": 87.6,
     "keys": [
      "ArrowLeft",
      "ArrowRight",
      "Space"
     ]
    },
    {
     "task_id": "brick-breaker",
     "task_name": "Brick Breaker",
     "html": "brick-breaker.html",
     "score": null,
     "wildcard": true,
     "keys": [
      "ArrowLeft",
      "ArrowRight",
      "KeyZ"
     ]
    },
    {
     "task_id": "sky-racer",
     "task_name": "Sky Racer",
     "html": "sky-racer.html",
     "score": 40,
     "failed": true
    },
    {
     "task_id": "hangar-planner",
     "task_name": "Hangar Planner",
     "html": "hangar-planner.html",
     "score": 70
    }
   ]
  },
  {
   "run_id": "run-2026-05-borealis",
   "model": "borealis-large",
   "evidence": {
    "model_details": {
     "display_name": ""
    }
   },
   "provider": "Borealis AI",
   "effort": "",
   "timestamp": "2026-05-20T08:30:00Z",
   "tasks": [
    {
     "task_id": "cube-runner",
     "task_name": "Cube Runner",
     "html": "cube-runner.html",
     "screenshot": "cube-runner.png",
     "score": 9.1,
     "scale": 10,
     "keys": [
      "ArrowUp",
      "ArrowDown",
      "Digit1",
      "KeyM"
     ]
    },
    {
     "task_id": "snake-trail",
     "task_name": "Snake Trail",
     "html": "snake-trail.html",
     "score": 55,
     "keys": [
      "ArrowUp",
      "ArrowDown",
      "ArrowLeft",
      "ArrowRight"
     ]
    }
   ]
  },
  {
   "run_id": "run-2026-11-cirrus",
   "folder": "cirrus-nov",
   "model": "cirrus-2",
   "evidence": {
    "model_details": {
     "display_name": "Cirrus 2"
    }
   },
   "provider": "Cirrus Systems",
   "effort": "medium",
   "timestamp": "2026-11-28T16:45:00Z",
   "tasks": [
    {
     "task_id": "pixel-pong",
     "task_name": "Pixel Pong",
     "html": "pixel-pong.html",
     "screenshot": "pixel-pong.png",
     "score": 78,
     "keys": [
      "ArrowUp",
      "ArrowDown",
      "Enter"
     ]
    }
   ]
  }
 ]
};
